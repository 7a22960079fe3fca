/*
 * Declares a class with no fields, methods or constructor parameters.
 */
package org.fensaro.zk

class ZkRegistry {}
