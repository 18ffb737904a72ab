package com.seldaro.ai.server

/**
 * A request body whose bytes are not valid UTF-8; [offset] is the byte offset
 * at which the bad sequence was found.
 */
internal class MalformedUtf8Exception(val offset: Int) :
    Exception("the request body is not valid UTF-8 (byte offset $offset)")
