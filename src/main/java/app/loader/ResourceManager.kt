/*
 * Parses a downloaded JSON payload into three maps keyed by pk, links each resource to its
 * packages and applications through those keys, then gives every registered listener the resources
 * bound to the application titled Goalkeeper. The maps are TreeMaps, so iteration follows pk
 * order. onDownloaded only adds or overwrites entries, so data from earlier payloads stays. A
 * listener must be registered before onDownloaded runs to receive that load.
 */
package app.loader

import android.util.Log
import app.ads.rewarded.PurchaseManager
import com.google.gson.GsonBuilder
import com.qualelia.footballsession.model.MobileApplication
import com.qualelia.footballsession.model.Package
import com.qualelia.footballsession.model.Resource
import com.qualelia.footballsession.model.ResourcesData
import java.util.ArrayList
import java.util.TreeMap

object ResourceManager : DownloadListener {
	var resources: MutableMap<Int, Resource> = TreeMap()
	var applications: MutableMap<Int, MobileApplication> = TreeMap()
	var packages: MutableMap<Int, Package> = TreeMap()
	var listeners: MutableList<ResourceListener> = ArrayList()

	/**
	 * Duplicate registrations are ignored, so each listener is called once per load.
	 */
	fun addResourceListener(l: ResourceListener) {
		if (!listeners.contains(l)) listeners.add(l)
	}

	override fun onDownloaded(s: String) {
		val jsonConverter = GsonBuilder().create()

		try {
			val d = jsonConverter.fromJson(s, ResourcesData::class.java)
			if (d.mobile_applications != null) {
				for (a in d.mobile_applications!!) {
					applications[a.pk] = a
				}
			}

			if (d.packages != null) {
				for (p in d.packages!!) {
					packages[p.pk] = p
				}
			}

			// Applications and packages are stored first so these key lookups can find them. A key
			// with no match makes !! throw, which ends the load in the catch below, and no
			// listener is called.
			if (d.resources != null) {
				for (e in d.resources!!) {
					resources[e.pk] = e
					if (e.packages != null) {
						for (fk in e.packages!!) {
							e.packages_.add(packages[fk.toInt()]!!)
						}
					}
					if (e.applications != null) {
						for (fk in e.applications!!) {
							e.applications_.add(applications[fk.toInt()]!!)
						}
					}
				}
			}

			Log.d("--ResourceManager", "[[ Res Data Resource : " + d.resources?.size)
			Log.d("--ResourceManager", "[[ Res Data MobileApplication : " + d.mobile_applications?.size)
			Log.d("--ResourceManager", "[[ Res Data Package : " + d.packages?.size)

			// Each listener gets the resources bound to the Goalkeeper application, sorted
			for (listener in listeners) {
				val filtered: MutableList<Resource> =
						ArrayList<Resource>()
				// Unlock state is read again from PurchaseManager on every pass, once for each
				// listener.
				for (r in resources.values) {
					for (a in r.applications_) {
						if (a.title.equals("Goalkeeper")) {
							r.unlocked =
									PurchaseManager.isResourceUnlocked(r)
							filtered.add(r)
						}
					}
				}

				// sorted() uses Resource's natural ordering and returns a new list, so each
				// listener gets its own copy.
				listener.onResourcesLoaded(filtered.sorted().toMutableList())
			}
		} catch (e: Exception) {
			Log.d("--ResourceManager", "[[ Res Data Loading ERROR : " + e.localizedMessage)
			e.printStackTrace()
		}
	}
}
