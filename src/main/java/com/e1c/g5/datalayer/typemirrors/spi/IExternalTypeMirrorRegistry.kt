package com.e1c.g5.datalayer.typemirrors.spi

/**
 * A type mirror registry prepared for export to another "meta level" (e.g. to external sources that
 * describe their data in the same host types).
 */
interface IExternalTypeMirrorRegistry<T : Any> : ITypeMirrorRegistry<T>
