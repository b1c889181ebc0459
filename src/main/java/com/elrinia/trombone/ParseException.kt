/*
 * An Exception subclass that carries only a message.
 */
package com.elrinia.trombone

class ParseException(message:String) : Exception(message)
