package shop.vybz.merchant.core.delivery

/**
 * Zone gate: does [lat]/[lng] fall inside the merchant's delivery polygon?
 *
 * Even-odd ray casting over the decoded ring, where each vertex is a
 * `[lat, lng]` pair.
 *
 * Pure function — no Android deps; the host passes the decoded ring.
 */
object PointInZone {

    /** Shown when a dropped pin falls outside the delivery zone. */
    const val OUTSIDE_HINT: String =
        "This pin is outside the Vybz delivery zone (the shaded area on the map) \u2014 move it inside to dispatch."

    /**
     * Standard even-odd ray cast over [vertices] (each a `[lat, lng]` pair).
     * Returns `false` if there are fewer than three vertices.
     */
    fun inside(lat: Double, lng: Double, vertices: List<List<Double>>): Boolean {
        // A ring needs at least three vertices to enclose any area.
        if (vertices.size < 3) return false
        var inside = false
        // j trails i and starts at the last vertex, so the first edge closes the ring back to
        // vertex 0.
        var j = vertices.size - 1
        for (i in vertices.indices) {
            // Index 0 is treated as lat and index 1 as lng; a vertex with fewer than two entries
            // throws.
            val xi = vertices[i][0]
            val yi = vertices[i][1]
            val xj = vertices[j][0]
            val yj = vertices[j][1]
            // Edge crosses the ray through lat…
            if ((xi > lat) != (xj > lat)) {
                // …and the crossing lies beyond the point's lng.
                val yCross = (yj - yi) * (lat - xi) / (xj - xi) + yi
                // The straddle test guarantees xi != xj, so the yCross division above never
                // divides by zero.
                if (lng < yCross) inside = !inside
            }
            j = i
        }
        return inside
    }
}
