/*
 * Callback through which ResourceManager delivers each filtered, sorted resource list.
 */
package app.loader

import com.qualelia.footballsession.model.Resource

interface ResourceListener {
	fun onResourcesLoaded(resources: MutableList<Resource>)
}
