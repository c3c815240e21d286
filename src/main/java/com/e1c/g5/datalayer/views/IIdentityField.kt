package com.e1c.g5.datalayer.views

/**
 * A table field whose values the DBMS generates (an identity / auto-increment column).
 */
interface IIdentityField : ITableField
