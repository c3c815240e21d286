package com.e1c.g5.datalayer.types

import com.e1c.g5rt.types.IG5Type

/**
 * A host type whose values are references to the records of a view (an [com.e1c.g5.datalayer.views.IReferenceView]).
 */
interface IReferenceType : IG5Type
