package com.e1c.g5rt.types

/**
 * A type of the runtime (host) type system.
 */
interface IG5Type
