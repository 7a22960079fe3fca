package org.fensaro.server

import spray.http.MediaTypes.CustomMediaType
import spray.http.MediaTypes.register

trait ProtoContentType {
  val ProtoBufMediaType = register(CustomMediaType("application/x-protobuf"))
}
