package com.avast.netty.rmi.syringe

/**
 * Adds no members; mixing it in brings only what SyringeModule defines.
 */
trait NettyRmiCommon extends SyringeModule {}
