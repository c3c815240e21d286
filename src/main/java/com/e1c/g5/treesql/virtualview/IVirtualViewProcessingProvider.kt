package com.e1c.g5.treesql.virtualview

/**
 * Provides the processing of virtual views (views whose rows are computed from parameters).
 */
interface IVirtualViewProcessingProvider
