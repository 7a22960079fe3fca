/*
 * Lets routes complete with protobuf messages by marshalling them to their binary form.
 */
package org.fensaro.server

import com.google.protobuf.GeneratedMessage
import spray.http.{ContentType, HttpEntity}
import spray.httpx.marshalling.Marshaller

trait ProtoMarshaller extends ProtoContentType {

  /**
   * The view bound accepts any T convertible to GeneratedMessage, whose toByteArray becomes the
   * entity body.
   */
  implicit def protoMarshaller[T <% GeneratedMessage]: Marshaller[T] =
    Marshaller.of[T](ContentType(ProtoBufMediaType)) { (value, contentType, ctx) =>
      ctx.marshalTo(HttpEntity(contentType, value.toByteArray))
    }
}
