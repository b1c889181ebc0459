/*
 * Ties a named scene to a DrawGrid and a background index. The companion creates the main scene on
 * the model, rebuilds its grid on layout changes and forwards render calls to it. changeDrawGrid
 * and renderTask use !! on the grid, so it must be non-null by then.
 */
package com.elrinia.trombone

class Scene(model: GeoViewModel, val name: String, var drawGrid: DrawGrid?, val background: Int) {

    var TAG = "Scene"
    var model = model
    var surfaceId = -1

    init {
        // A background of 0 or a missing grid skips background creation.
        if (background != 0 && drawGrid != null)
            drawGrid!!.createBackground(background)
    }

    /**
     * Replaces the grid with one created from the old grid's block size, char size, type and
     * minimums, then builds the background again on the new grid.
     */
    fun changeDrawGrid (insertStyle: Int = 0) {
        val oldDg = drawGrid!!
        drawGrid = DrawGrid.create(model, oldDg.blockSize, oldDg.charSize, oldDg.type, oldDg.minWidth, oldDg.minHeight, oldDg.minCapacity)
        drawGrid!!.createBackground(background)
    }

    fun renderTask() {
        drawGrid!!.draw()
    }

    var done = true

    companion object {


        fun onLayoutChange(model: GeoViewModel) {
            model.mainScene?.changeDrawGrid()
        }

        fun renderTask(model: GeoViewModel) {
            model.mainScene?.renderTask()
        }

        fun createScenes(model: GeoViewModel) {
            val sz = model.screenPickSize
            // Char size is 80% of the pick size, e.g. a pick size of 100 gives 80.
            val dgt = DrawGrid.create(model, sz, sz * 0.8f, DGType.TOP, 4, 1, 1)
            model.mainScene = Scene(model, "plaza", dgt, 1)
        }
    }
}
