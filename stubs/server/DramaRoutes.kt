// Stand-in for the app's server, its drama part: red ids earned by reward videos, spent on unlocking episodes.
package server

import com.jingling.common.bean.drama.DramaRedBean

class DramaRoutes(server: StubServer) {
    /** Red ids handed out and not yet spent, with their ad eCPM. */
    private val reds = HashMap<String, String>()
    private var handedOut = 0
    /** The unlocked episodes of each drama. */
    val unlocked = HashMap<Long, MutableSet<Int>>()

    init {
        server.route("drama/red") {
            val id = "red-${++handedOut}"
            reds[id] = it["adEcpm"] ?: ""
            DramaRedBean(getRedId = true, adEcpm = reds[id], red_id = id)
        }
        server.route("drama/unlock") {
            reds.remove(it["redId"]) ?: throw Refused("红包无效")
            val episodes = it.getValue("episodes").split(",").map(String::toInt)
            unlocked.getOrPut(it.getValue("dramaId").toLong()) { HashSet() }.addAll(episodes)
            DramaRedBean(jiShu = ArrayList(), unlockCount = episodes.size)
        }
    }
}
