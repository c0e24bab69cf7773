/*
 * Empty open base type that the operations adapter's row holders extend.
 */
package com.michael.arithmetics.adapters

open class ViewHolder
