package com.e1c.g5.datalayer.views

/**
 * A view whose records are referred to by the values of a reference type
 * ([com.e1c.g5.datalayer.types.IReferenceType]).
 */
interface IReferenceView : INamedView
