package org.fensaro.server

/**
 * What a service registers in ZooKeeper about itself, written there as JSON.
 */
case class ZkMessage(name: String, url: String, host: String, port: Int)
