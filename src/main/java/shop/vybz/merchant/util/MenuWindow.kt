package shop.vybz.merchant.util

import java.util.Calendar
import kotlin.comparisons.compareValues

/**
 * Menu day/time window helpers for display. Day keys are "mon".."sun".
 */
object MenuWindow {
    val DAYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")

    // Calendar.DAY_OF_WEEK is 1=Sun..7=Sat; DAYS is Mon-first.
    private val CALENDAR_TO_KEY = listOf("sun", "mon", "tue", "wed", "thu", "fri", "sat")

    fun todayMenuKey(now: Calendar = Calendar.getInstance()): String =
        CALENDAR_TO_KEY[now.get(Calendar.DAY_OF_WEEK) - 1]

    /** Day-availability. Null item or null days = every day; empty days = never. Ignores the time window. */
    fun itemAvailableOn(item: MenuWindowItem?, dayKey: String): Boolean {
        val days = item?.menuDays
        return days == null || (days.isNotEmpty() && dayKey in days)
    }

    /**
     * Comparator that puts items available on [dayKey] first, then orders by how many days
     * ahead each item next runs. Ties compare equal, so a stable sort keeps their relative order.
     */
    fun <T> daySortComparator(dayKey: String, menuFields: (T) -> MenuWindowItem): Comparator<T> {
        // Index of [dayKey] in DAYS; day offsets wrap around the week from here.
        val startDay = DAYS.indexOf(dayKey).coerceAtLeast(0)
        // An unknown dayKey gives index -1, which is coerced to 0, so day offsets then count from
        // "mon".
        return Comparator { a, b ->
            val af = menuFields(a)
            val bf = menuFields(b)
            val aMissing = !itemAvailableOn(af, dayKey)
            val bMissing = !itemAvailableOn(bf, dayKey)
            when {
                // When both items are available, or both are not, the order falls through to the
                // next-run rank.
                aMissing != bMissing -> if (aMissing) 1 else -1   // items available on the day rise above
                else -> compareValues(nextDayRank(af, startDay), nextDayRank(bf, startDay))
            }
        }
    }

    // Days ahead of [start] until the item next runs (0 = that day). No day window = 0;
    // empty day list or no match = Int.MAX_VALUE.
    private fun nextDayRank(item: MenuWindowItem, start: Int): Int {
        val days = item.menuDays ?: return 0
        if (days.isEmpty()) return Int.MAX_VALUE
        // The modulo wraps the week. With start 5 ("sat"), offset 2 lands on index 0, "mon".
        for (offset in 0..6) if (DAYS[(start + offset) % DAYS.size] in days) return offset
        return Int.MAX_VALUE
    }

    /**
     * The item's days plus [dayKey], in week order; null if the item has no day window or
     * already includes [dayKey].
     */
    fun daysIncluding(item: MenuWindowItem?, dayKey: String): List<String>? {
        val days = item?.menuDays
        // A null result means there is nothing to add.
        return if (days == null || dayKey in days) null
               else DAYS.filter { it in days || it == dayKey }
    }

    /** The item's days WITHOUT [dayKey]; null when [dayKey] isn't one of them. No day window counts as every day. */
    fun daysExcluding(item: MenuWindowItem?, dayKey: String): List<String>? {
        val days = item?.menuDays
        // With no day window the item counts as running every day, so the result is the six other
        // days.
        return if (days == null) DAYS.filter { it != dayKey }
               else if (dayKey !in days) null
               else DAYS.filter { it in days && it != dayKey }
    }

    /** "22:00" -> "10:00 PM"; null or empty -> "". */
    fun formatMenuTime(hhmm: String?): String {
        if (hhmm.isNullOrEmpty()) return ""
        val parts = hhmm.split(":")
        val h = parts[0].toInt()
        val m = parts.getOrNull(1)?.toInt() ?: 0
        // Both 0 and 12 map to 0 here and are shown as 12: "0:05" gives "12:05 AM" and "12:30"
        // gives "12:30 PM".
        val h12 = h % 12
        val suffix = if (h < 12) "AM" else "PM"
        return String.format("%d:%02d %s", if (h12 == 0) 12 else h12, m, suffix)
    }

    /** "10:00"-"14:00" -> "10:00 AM–2:00 PM". Null if no time window.
     *  When both ends share a meridiem the suffix is dropped from the start ("10:00–11:30 AM");
     *  mixed meridiems keep both ("8:00 AM–12:00 PM"). */
    fun menuTimeLabel(item: MenuWindowItem?): String? {
        val w = item?.menuTimes ?: return null
        val a = formatMenuTime(w.start)
        val b = formatMenuTime(w.end)
        // takeLast(2) compares the AM/PM suffixes. dropLast(3) strips the space and suffix from
        // the start.
        return if (a.takeLast(2) == b.takeLast(2)) a.dropLast(3) + "–" + b else "$a–$b"
    }

    /**
     * Compact duration. Under an hour: "47m"; under a day: "3h 12m"; a day or more: "1d 17h",
     * with zero hour/minute parts left out.
     */
    fun formatMinutes(mins: Long): String = when {
        mins < 60 -> "${mins}m"
        // For example, 192 gives the pair (3, 12), which reads "3h 12m".
        mins < 1440 -> (mins / 60 to mins % 60).run {
            val (h, m) = this
            if (m == 0L) "${h}h" else "${h}h ${m}m"
        }
        else -> {
            // For example, 2460 gives d=1, h=17 and m=0, which reads "1d 17h".
            val d = mins / 1440
            val h = mins % 1440 / 60
            val m = mins % 60
            buildList {
                if (h > 0) add("${h}h")
                if (m > 0) add("${m}m")
            }.let { if (it.isEmpty()) "${d}d" else "${d}d " + it.joinToString(" ") }
        }
    }

    /**
     * Is [now] inside the item's start-END time window? Inclusive start, EXCLUSIVE end (a
     * 10:00-22:00 window is closed at 22:00). Null/unparseable window = always open.
     */
    fun menuWindowOpen(item: MenuWindowItem?, now: Calendar = Calendar.getInstance()): Boolean {
        val w = item?.menuTimes ?: return true
        // Seconds are dropped, so 22:00:59 reads as 1320, which equals a 22:00 end and counts as
        // closed.
        val cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val (start, end) = windowMinutes(w) ?: return true // unparseable stays open
        // until leaves out end, which gives the exclusive close.
        return cur in start until end
    }

    /** Where [now] stands against the item's start-END time window (exclusive end, as in
     *  [menuWindowOpen]). [minutesToTransition] is the minutes until a BEFORE window opens,
     *  or until an OPEN window closes. Null for ALL_DAY (no window) and CLOSED. Unparseable
     *  windows read ALL_DAY. */
    data class WindowStatus(val state: WindowState, val minutesToTransition: Long? = null)
    enum class WindowState { ALL_DAY, BEFORE, OPEN, CLOSED }

    fun menuWindowStatus(item: MenuWindowItem?, now: Calendar = Calendar.getInstance()): WindowStatus {
        val w = item?.menuTimes ?: return WindowStatus(WindowState.ALL_DAY)
        val cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val (start, end) = windowMinutes(w) ?: return WindowStatus(WindowState.ALL_DAY)
        return when {
            // For a start of 10:00 (600) at 9:30 (570), this reports 30 minutes until opening.
            cur < start -> WindowStatus(WindowState.BEFORE, (start - cur).toLong())
            cur < end -> WindowStatus(WindowState.OPEN, (end - cur).toLong())
            else -> WindowStatus(WindowState.CLOSED)
        }
    }

    /** A time window's [start, end) as minutes-since-midnight; null if either end is unparseable. */
    private fun windowMinutes(w: MenuTimeWindow): Pair<Int, Int>? {
        val start = parseHm(w.start) ?: return null
        val end = parseHm(w.end) ?: return null
        return start to end
    }

    /** `HH:MM` (24-hour, 0-23 / 0-59) → minutes-since-midnight; null on anything else.
     *  The minute part is required. */
    private fun parseHm(hhmm: String): Int? {
        val parts = hhmm.split(":")
        // A bare hour such as "9", or a string with seconds such as "9:00:00", is rejected here.
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        if (h !in 0..23 || m !in 0..59) return null
        return h * 60 + m
    }

    /** Start and end of a menu time window, as `HH:MM`. */
    data class MenuTimeWindow(val start: String, val end: String)

    /**
     * Fields the window helpers read from a menu item.
     */
    interface MenuWindowItem {
        val menuDays: List<String>?
        val menuTimes: MenuTimeWindow?
    }

    /** Plain [MenuWindowItem] holding the two fields. */
    data class MenuItemData(
        override val menuDays: List<String>?,
        override val menuTimes: MenuTimeWindow?,
    ) : MenuWindowItem
}
