/*
 * Groups the resource, application and package arrays of one payload; each may be null.
 */
package com.qualelia.footballsession.model

class ResourcesData {
    var resources: Array<Resource>? = null
    var mobile_applications: Array<MobileApplication>? = null
    var packages: Array<Package>? = null
}
