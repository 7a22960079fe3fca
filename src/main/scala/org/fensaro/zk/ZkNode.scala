package org.fensaro.zk

/**
 * A znode's full path and its data as a string.
 */
case class ZkNode(path: String, data: String)
