package org.fensaro.server

// General response for any APIs. Return 200 & this object for "OK" end points.
/**
  * @param message "Message to display"
  */
case class OK[T](message:T="")
