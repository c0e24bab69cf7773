// Stand-in for Anko's startActivity, which no registry here serves: starts activity T with the pairs
// as string extras.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    params.forEach { (key, value) -> intent.putExtra(key, value as String?) }
    startActivity(intent)
}
