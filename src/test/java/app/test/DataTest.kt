/*
 * Checks FootballDataStore against the bundled goalkeeping data set. It covers programme and
 * age-level lookups, drill filtering and sorting, grouping a session's drills into sections,
 * picking report questions and scoring them, and DiskStore's save and load. Each test first loads
 * the asset the way MainActivity does, so the expected pks and titles are those of that file.
 */
package app.test

import app.loader.DiskStore
import app.loader.FootballDataStore
import com.qualelia.footballsession.model.Drill
import com.qualelia.footballsession.model.Filter
import com.qualelia.footballsession.model.Position
import com.qualelia.footballsession.model.ReportSource
import com.qualelia.footballsession.model.Session
import com.qualelia.footballsession.view.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.File
import java.util.Date

/** The data layer: the bundled data set as MainActivity loads it, report scoring, and lists kept on disk. */
class DataTest : AppTest() {
    private val store = FootballDataStore

    @Before
    fun loadBundledData() {
        // MainActivity joins the asset's lines and hands them to the store.
        store.onDownloaded(App.appContext!!.assets.open("datas_gk_en_v001.json").bufferedReader().readLines().joinToString(""))
    }

    /**
     * Looks up report type 2, age group 2 and position 1 by key in the store's maps. Passing
     * another position shows the empty case.
     */
    private fun report(type: Int = 2, position: Position? = store.positions[1]) = ReportSource().apply {
        reportType = store.reportTypes[type]; ageGroup = store.ageGroups[2]; this.position = position
    }

    @Test
    fun drillsFilterAndGroupByPhase() {
        assertEquals(listOf("Community Level", "Advanced Pathways"), store.getGoalkeepingProgrammes().map { it.title })
        val level = store.getAgeLevels(store.ageGroups[2]!!, store.programmes[1]!!)
        // In this data, age group 2 under programme 1 has the age levels with pk 3 and 4.
        assertEquals(listOf(3, 4), level.map { it.pk })
        // Unlocked drills first, then the higher coach rating; drill 3 is in the second programme only.
        val filter = Filter(programme = store.programmes[2], ageLevel = level[0], theme = store.secondaryThemes[1], phase = store.phases[2])
        assertEquals(listOf(3, 1, 2), store.findDrills(filter).map { it.pk })
        // Under programme 1, drill 3 drops out, leaving 1 then 2 in the same order.
        assertEquals(listOf(1, 2), store.findDrills(filter.copy(programme = store.programmes[1])).map { it.pk })
        // The phase picker offers every phase with drills under the other choices, "Select all" first.
        assertEquals(listOf("Select all", "Game related", "Technical practice"),
            store.getFilteredPhases(filter.copy(theme = store.secondaryThemes[3]), true).map { it.title })

        // Drill 999 is not in the data set. Although its primary_theme is 1, it appears in none of
        // the items below.
        val session = Session().apply {
            drills = mutableListOf(store.drills[27]!!, store.drills[4]!!, store.drills[2]!!, store.drills[1]!!, store.drills[25]!!,
                Drill().apply { pk = 999; coach_rating = "1"; primary_theme = 1 })
        }
        val items = store.getSessionDrillItems(session)
        // Rows without an entry are section headers and give the section pk. The session order 27,
        // 4, 2, 1, 25 comes out grouped: 25 under section 1, then 1 and 2 under 2, 4 under 3 and
        // 27 under 4.
        assertEquals(listOf(0 to 1, 1 to 25, 0 to 2, 1 to 1, 1 to 2, 0 to 3, 1 to 4, 0 to 4, 1 to 27),
            items.map { it.type to (it.entry?.pk ?: it.section!!.pk) })
    }

    @Test
    fun questionsForReportTypeAndScores() {
        val source = report()
        val questions = store.findQuestions(source)
        // Two questions in each of the eight segments, ordered by corner, segment, then pk; copies of the stored ones.
        assertEquals(16, questions.size)
        // Each copy carries the source's report type.
        assertTrue(questions.all { it.reportType_ == source.reportType })
        assertEquals((1..8).flatMap { listOf(it, it) }, questions.map { it.segment })
        // The first two questions, pk 9 and 33, both sit in segment 1.
        assertEquals(listOf(9, 33), questions.take(2).map { it.pk })
        assertNotSame(store.questions[9], questions[0])
        // Position 9 has no questions, which gives an empty list rather than an error.
        assertTrue(store.findQuestions(report(position = Position(9))).isEmpty())

        source.setQuestions(questions)
        // setQuestions builds the four corners from the questions it is given.
        assertEquals(listOf("Technical", "Tactical", "Physical", "Psychological"), source.fourCorners!!.map { it.title })
        // With nothing scored yet, the report is incomplete.
        assertFalse(source.isCompleted())
        // Per corner: segments are the mean of their questions, corners the mean of their segments.
        val scores = listOf(75, 25, 50, 50, 75, 75, 75, 75, 0, 0, 0, 0, 25, 75, 50, 50)
        questions.forEachIndexed { i, q -> q.score = scores[i] }
        // Segment 1's scores of 75 and 25 have a mean of 50. Pairing the segments two by two per
        // corner gives corner means of 50, 75, 0 and 50.
        assertEquals(listOf(50f, 75f, 0f, 50f), source.fourCorners!!.map { source.getFourCornerScore(it) })
        // The total is the mean of the corners: (50 + 75 + 0 + 50) / 4 = 43.75.
        assertEquals(43.75f, source.totalScore, 0.001f)
        // Every question scored is still not enough; the report completes only once it also has
        // comment text.
        assertFalse(source.isCompleted())
        source.comment.text = "Good hands."
        assertTrue(source.isCompleted())
    }

    @Test
    fun diskStoreSavesAndLoadsAList() {
        val disk = DiskStore("test")
        // A fixed epoch-millisecond value checks that dates survive the round trip exactly.
        val saved = Session().apply { title = "Monday"; createdDate = Date(1_600_000_000_000); drills = mutableListOf(store.drills[1]!!) }
        disk.save(listOf(saved), "sessions_test.json")
        // load takes the array class to parse into and returns its elements as a list.
        val loaded = disk.load(Array<Session>::class.java, "sessions_test.json")
        assertEquals(listOf("Monday"), loaded.map { it.title })
        assertEquals(saved.createdDate, loaded[0].createdDate)
        assertEquals(listOf(1), loaded[0].drills.map { it.pk })
        // The server's dates come as text; a missing file gives an empty list.
        File(App.appContext!!.filesDir, "server.json").writeText("""[{"title":"T","createdDate":"Jan 2, 2020 03:04:05 PM"}]""")
        // The constructor counts years from 1900 and months from 0, and the 12-hour PM time in the
        // text maps to hour 15.
        assertEquals(Date(2020 - 1900, 0, 2, 15, 4, 5), disk.load(Array<Session>::class.java, "server.json")[0].createdDate)
        assertTrue(disk.load(Array<Session>::class.java, "none.json").isEmpty())
    }
}
