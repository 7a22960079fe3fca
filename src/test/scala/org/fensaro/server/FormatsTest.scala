/*
 * Checks the JSON writers and readers of the reply types from CoreJsonFormat. It also checks
 * protobuf body marshalling from ProtoTypeConversion, including its content type and its two kinds
 * of rejection.
 */
package org.fensaro.server

import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import org.junit.Assert._
import org.junit.Test
import spray.http.{ContentTypes, HttpEntity}
import spray.httpx.marshalling.marshal
import spray.httpx.unmarshalling._
import spray.json._

class FormatsTest {
  import CoreJsonFormat._
  import ProtoTypeConversion._

  @Test def jsonWriters() {
    // Reply() writes only ok, while a code that is set appears beside it.
    assertEquals("""{"ok":true}""".parseJson, Reply().toJson)
    assertEquals("""{"ok":true,"code":3}""".parseJson, Reply(code = 3).toJson)
    assertEquals("""{"ok":false,"code":0,"message":"m"}""".parseJson, ReplyWith(false, 0, Some("m")).toJson)
    // Error() is written with code 500 and an empty message.
    assertEquals("""{"ok":false,"code":500,"message":""}""".parseJson, (Error(): Error[String]).toJson)
    assertEquals("""{"ok":true,"message":"m"}""".parseJson, OK("m").toJson)
  }

  @Test def jsonReaders() {
    // Missing fields read as ok true, code 0 and no message, and an unknown or extra field is
    // ignored.
    assertEquals(ReplyWith[String](true, 0, None), "{}".parseJson.convertTo[ReplyWith[String]])
    assertEquals(ReplyWith(false, 7, Some("m")), """{"ok":false,"code":7,"message":"m"}""".parseJson.convertTo[ReplyWith[String]])
    assertEquals(Reply(), """{"message":"ignored"}""".parseJson.convertTo[Reply])
    // A null ok is not matched by the reader and surfaces as a MatchError.
    try {
      """{"ok":null}""".parseJson.convertTo[Reply]
      fail()
    } catch { case e: MatchError => }
  }

  @Test def protobufBodies() {
    val message = FileDescriptorProto.newBuilder.setName("a.proto").build
    val entity = marshal(message).right.get
    assertEquals("application/x-protobuf", entity.asInstanceOf[HttpEntity.NonEmpty].contentType.mediaType.value)
    assertEquals(Right(message), entity.as[FileDescriptorProto])

    val json = HttpEntity(ContentTypes.`application/json`, message.toByteArray)
    // Bytes under a media type other than protobuf are refused before parsing, even though they
    // are a valid message.
    assertTrue(json.as[FileDescriptorProto].left.get.isInstanceOf[UnsupportedContentType])
    val garbage = HttpEntity(ContentTypes.`application/octet-stream`.withMediaType(ProtoBufMediaType), Array[Byte](1, 2, 3))
    // Bytes under the right media type that do not parse as the message give MalformedContent.
    assertTrue(garbage.as[FileDescriptorProto].left.get.isInstanceOf[MalformedContent])
  }
}
