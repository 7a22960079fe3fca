package org.fensaro.server

trait ProtoTypeConversion extends ProtoMarshaller with ProtoUnmarshaller

// This allows ProtoTypeConversions to be imported
object ProtoTypeConversion extends ProtoTypeConversion
