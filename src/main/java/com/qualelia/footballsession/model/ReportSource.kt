/*
 * Collects one report's selections (type, age group, position, player, club), its questions and
 * comment, and computes scores from them. setQuestions must come first: it sorts the questions
 * and, once, derives the distinct four corners from each question's segment. totalScore averages
 * getFourCornerScore over those corners. That method averages getElementScore over the corner's
 * segments. getElementScore is a weighted mean of question scores, using the weight of the matrix
 * that matches this report's age group, position and report type.
 */
package com.qualelia.footballsession.model

import android.os.Bundle
import app.fragment.ExcludeField
import java.util.Date
import java.util.TreeMap
import java.util.TreeSet

class ReportSource : Comparable<ReportSource> {

    var reportType: ReportType? = null
    var ageGroup: AgeGroup? = null
    var position: Position? = null
    var player: Player? = null
    var club: Club? = null
    var comment: Note = Note()
    @ExcludeField
    var questions = mutableListOf<Question>()
        private set
    var question_records = mutableListOf<SimpleQuestion>()
    var playerPhysio: MutableMap<String, String> = TreeMap()
    var createdDate: Date? = null
    var submittedDate: Date? = null
    var submitted = false
    var language: String = "en"
    @ExcludeField
    var fileDate: Date = Date(1)
    @ExcludeField
    var updatedDate: Date = Date(1)
    @ExcludeField
    var diskUUID: String = ""
    var result_uuid: String? = null
    @ExcludeField
    var delete: Boolean = false

    var fourCorners: Array<FourCorner>? = null
        private set

    /**
     * Plain mean of the corner scores, for example corners scoring 60 and 80 give 70; throws if
     * setQuestions has not filled fourCorners.
     */
    val totalScore: Float
        get() {
            var fourCornerTotalScore = 0f

            fourCorners!!.run {
                for (fc in this) {
                    fourCornerTotalScore += getFourCornerScore(fc)
                }
                // Float divided by the Int count; an empty corner array gives NaN.
                val totalScore = fourCornerTotalScore / this.size
                return totalScore
            }
        }

    data class SimpleQuestion(
        var pk: Int,
        var title: String?,
        var score: Float, // 分值
        var weight: Float, // 权重
        var segment_: Segment?
    )

    /**
     * 将问题本身和在这份报告中所属Segment置于一处
     */
    fun getSimpleQuestions(): List<SimpleQuestion> {
        val result = mutableListOf<SimpleQuestion>()
        /**
         * A question is added once per matching matrix, so several matching matrices yield several
         * entries for the same question.
         */
        for (question in questions) {
            for (questionMatrix in question.matrixs_) {
                // Matches by pk here, while getElementScore compares the objects themselves.
                val ageGroupEqual = ageGroup?.pk == questionMatrix.ageGroup
                val positionEqual = position?.pk == questionMatrix.position
                val reportTypeEqual = reportType?.pk == questionMatrix.reportType
                if (ageGroupEqual && positionEqual && reportTypeEqual) {
                    result.add(
                        SimpleQuestion(
                            question.pk,
                            question.title,
                            question.score.toFloat(),
                            questionMatrix.weight,
                            question.segment_
                        )
                    )
                }
            }
        }
        return result
    }

    /**
     * 当前Segment所有加权分数
     */
    private fun getElementScore(segment: Segment): Float {
        var weights = 0f
        // An Int, so each score times weight is cut to a whole number before it is added.
        var weightedScore = 0
        var weight: Float

        for (question in questions) {
            weight = 0f
            for (matrix in question.matrixs_) {
                // Questions from other segments keep weight 0 and add nothing to either sum.
                if (question.segment_ == segment) {
                    if (matrix.ageGroup_ == ageGroup && matrix.position_ == position) {
                        if (matrix.reportType_ == reportType) {
                            // The first matrix matching all three selections decides the weight.
                            weight = matrix.weight
                            break
                        }
                    }
                }
            }
            weights += weight
            weightedScore += (question.score * weight).toInt()
        }
        // The 100 factors cancel, leaving weightedScore / weights; for example scores 3 and 4 with
        // weights 1.0 and 0.5 give (3 + 2) / 1.5 ≈ 3.33. Zero total weight gives NaN or Infinity.
        return (weightedScore * 100 / (100 * weights))
    }

    fun getFourCornerScore(fourCorner: FourCorner): Float {
        val segments = mutableListOf<Segment>()
        for (q in questions) {
            // Throws if any question has no segment; segments are gathered without duplicates.
            q.segment_!!.run {
                if (this.fourCorner_ == fourCorner) {
                    if (!segments.contains(this)) segments.add(this)
                }
            }
        }

        var fourCornerTotalScore = 0f
        for (segment in segments) {
            if (segment.fourCorner_ == fourCorner) {
                val segmentScore = getElementScore(segment)
                fourCornerTotalScore += segmentScore
            }
        }
        // With no segment in this corner the result is 0f / 0, which is NaN.
        return fourCornerTotalScore / segments.size
    }

    /**
     * Keeps the stored question order, which setQuestions has sorted, and includes scores equal to
     * the minimum.
     */
    fun getQuestions(fourCorner: FourCorner, minimumScore: Int): List<Question> {
        val result = mutableListOf<Question>()
        for (q in questions) {
            q.segment_!!.run {
                if (this.fourCorner_ == fourCorner) {
                    if (q.score >= minimumScore) result.add(q)
                }
            }
        }
        return result
    }

    fun getQuestions(minimumScore: Int): List<Question> {
        val result = mutableListOf<Question>()
        for (q in questions) {
            if (q.score >= minimumScore) result.add(q)
        }
        return result
    }

    fun isCompleted(): Boolean {
        // A question counts as scored when its score is zero or more; an empty question list
        // passes this check.
        val allScored = questions.filter { question ->
            question.score >= 0
        }

        // Both conditions are needed: every question scored and a non-empty comment text.
        if (allScored.size == questions.size && comment.text != null && comment.text!!.isNotEmpty()) return true
        return false
    }

    fun onCreateAnalyticsBundle(): Bundle {
        // Absent values are stored as null rather than skipped.
        val bundle = Bundle()
        bundle.apply {
            putString("report_player_name", player?.name)
            putString("report_player_height", playerPhysio[Physio.BODY_HEIGHT])
            putString("report_player_shape", playerPhysio[Physio.BODY_SHAPE])
            putString("report_type", reportType?.title)
            putString("report_age_group", ageGroup?.title)
            putString("report_position", position?.title)
            putString("report_club", club?.title)
        }

        return bundle
    }

    fun setQuestions(items: MutableList<Question>) {
        // Sorts the caller's list in place, and that same list becomes questions.
        items.sort()
        questions = items

        // Corners are derived only on the first call, so later calls keep the earlier corners even
        // if the new questions differ.
        if (fourCorners == null) {
            // The TreeSet drops duplicate corners and keeps them in their natural order.
            val fours = TreeSet<FourCorner>()
            for (q in questions) {
                fours.add(q.segment_!!.fourCorner_!!)
            }
            fourCorners = fours.toTypedArray()
        }
    }

    override fun compareTo(other: ReportSource): Int {
        // Reversed so that newer createdDate sorts first; a null date on either side throws.
        return other.createdDate!!.compareTo(this.createdDate)
    }

    companion object {
        private const val TAG: String = "--ReportSource"
    }
}
