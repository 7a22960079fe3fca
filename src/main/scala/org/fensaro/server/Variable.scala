package org.fensaro.server

// Variable
/**
 *  Expression or variable name thats a place holder e.g. c1
 * @param name Name
 */
case class Variable(name:String)
