/*
 * Registers the custom application/x-protobuf media type with spray's media type registry.
 */
package org.fensaro.server

import spray.http.MediaType
import spray.http.MediaTypes.register

trait ProtoContentType {
  val ProtoBufMediaType = register(MediaType.custom("application/x-protobuf"))
}
