package com.pelmefen.abiviewersdk.userContent.interfaces

/**
 * Common type of the listeners UserContentDataManager notifies; each sub-interface is told only
 * of its own kind of content.
 */
interface OnUserContentDataSetChangeListener
