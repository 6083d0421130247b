/*
 * Internal type that joins the public Publisher surface with the internal publish, unpublish and
 * dispose operations.
 */
package com.privator.core_av.publisher.impl

import com.privator.core_av.publisher.Publisher
import com.privator.core_av.publisher.PublisherOperations

internal interface PublisherInternal : Publisher, PublisherOperations
