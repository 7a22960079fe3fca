package org.fensaro.server

import com.google.protobuf.GeneratedMessage
import spray.http.HttpBody
import spray.httpx.marshalling.Marshaller

trait ProtoMarshaller extends ProtoContentType {

  implicit def protoMarshaller[T <% GeneratedMessage]: Marshaller[T] =
    Marshaller.of[T](ProtoBufMediaType) { (value, contentType, ctx) =>
      ctx.marshalTo(HttpBody(contentType, value.toByteArray))
    }
}
