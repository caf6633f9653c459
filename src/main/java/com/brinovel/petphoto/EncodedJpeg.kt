package com.brinovel.petphoto

/** An encoded JPEG and its pixel size. */
class EncodedJpeg(val bytes: ByteArray, val width: Int, val height: Int)
