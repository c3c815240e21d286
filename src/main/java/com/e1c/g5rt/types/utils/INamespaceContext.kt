package com.e1c.g5rt.types.utils

/**
 * The namespace context in which names of a query are resolved (user or system).
 */
interface INamespaceContext
