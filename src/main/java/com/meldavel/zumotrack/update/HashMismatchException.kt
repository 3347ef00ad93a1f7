package com.meldavel.zumotrack.update

import java.io.IOException

/** A downloaded file whose SHA-256 differs from the manifest's. */
class HashMismatchException : IOException("SHA-256 does not match the manifest")
