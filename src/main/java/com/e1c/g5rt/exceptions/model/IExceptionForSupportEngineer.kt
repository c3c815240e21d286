package com.e1c.g5rt.exceptions.model

/**
 * Marks an exception whose details are meant for a support engineer rather than for the user.
 */
interface IExceptionForSupportEngineer
