/*
 * Declares a trait with an empty body that adds nothing beyond what it inherits from
 * SyringeModule.
 */
package com.avast.netty.rmi.syringe

import com.avast.syringe.config.perspective._

trait NettyRmiCommon extends SyringeModule {}
