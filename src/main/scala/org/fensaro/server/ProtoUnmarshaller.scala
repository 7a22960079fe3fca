package org.fensaro.server

import com.google.protobuf.GeneratedMessage
import spray.http._
import spray.httpx.unmarshalling._

/**
 * Used to unmarshall beans that implement Google Protocol Buffer GeneratedMessage interface
 */
trait ProtoUnmarshaller extends ProtoContentType {
  /**
   * The Manifest bound keeps T's runtime class, which type erasure would otherwise drop.
   */
  implicit def protoUnmarshaller[T <: GeneratedMessage:Manifest] = Unmarshaller[T](ContentTypeRange(ProtoBufMediaType)) {
      case HttpEntity.NonEmpty(contentType, buffer) => {
        // Generated protobuf classes expose a static parseFrom(byte[]) factory
        val method = manifest[T].erasure.getMethod("parseFrom", classOf[Array[Byte]])
        // The receiver is null because parseFrom is static; parse errors arrive wrapped in
        // InvocationTargetException.
        method.invoke(null, buffer.toByteArray).asInstanceOf[T]
      }
    }
}
