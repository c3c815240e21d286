package com.e1c.g5.datalayer.views

/**
 * A field that stands for several fields at once (one per variant of a composite view).
 */
interface IMultipleField : IField
