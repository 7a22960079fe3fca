/*
 * Adds no members of its own, so all behaviour comes from Supervisor.
 */
package org.fensaro.zk

class ZkActorSupervisor extends Supervisor {

}
