/*
 * Replays stored drawings for one band of the document in a view that ignores touches. The adapter
 * sets position, startHeight and list, and onMeasure reloads the band's list from DataManager and
 * creates a fresh display-sized bitmap. onDraw copies that bitmap to the screen and then replays
 * each Draw's coordinates as down, move and up steps. These steps drive a shared path and the
 * start and touchPoint fields. Finished pencil strokes and shapes are written into the bitmap on
 * up, erase clears pixels in it, and the list is then dropped so each load is replayed once.
 */
package br.com.torvitix.livrodigital.global

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import br.com.torvitix.livrodigital.database.draw.DataManager
import br.com.torvitix.livrodigital.database.draw.Draw

class DrawingViewCell(ctx: Context, attrs: AttributeSet) : View(ctx, attrs) {
    private lateinit var drawPath: Path
    private lateinit var drawPaint: Paint
    private lateinit var canvasPaint: Paint
    /**
     * Tool code of the Draw being replayed, one of the companion constants; drawTool and
     * onTouchEventActionUp branch on it.
     */
    var tool = 0
    /**
     * Created in loadDrawings, so onDraw relies on a measure pass having run first.
     */
    private lateinit var canvasBitmap: Bitmap
    private lateinit var fillPaint: Paint
    private lateinit var erasePaint: Paint
    /**
     * start anchors a shape or erase segment and touchPoint is the current point, both with
     * cell-local y; the replay sets them and the draw helpers read them.
     */
    private var start = PointF()
    private val touchPoint = PointF()
    /**
     * Raw size from the last Draw; setShapeSize converts it to pixels only for the stroke widths.
     */
    private var shape: Float = 1f
    private lateinit var drawCanvas: Canvas
    private var fill = false
    private lateinit var strokePaint: Paint
    /**
     * Pending drawings, set by the adapter or loadDrawings and consumed and cleared by onDrawDB.
     */
    var list: List<Draw>? = null
    /**
     * Band index, -1 until the adapter binds; loadDrawings derives the band range from it.
     */
    var position: Int = -1
    /**
     * Document y of the top of this cell.
     */
    var startHeight = 0

    init {
        initializeDrawingView()
    }

    /**
     * Every paint here uses antialiasing, dithering and round joins and caps. Color, width and
     * erase mode are overwritten per Draw in onDrawDB. strokePaint keeps a fixed 1 px width and is
     * used only to outline filled shapes.
     */
    private fun initializeDrawingView() {
        drawPath = Path()
        canvasPaint = Paint(Paint.DITHER_FLAG)
        canvasPaint.isAntiAlias = true
        canvasPaint.isDither = true
        canvasPaint.style = Paint.Style.STROKE
        canvasPaint.strokeJoin = Paint.Join.ROUND
        canvasPaint.strokeCap = Paint.Cap.ROUND
        canvasPaint.strokeWidth = shape
        drawPaint = Paint(Paint.DITHER_FLAG)
        drawPaint.isAntiAlias = true
        drawPaint.isDither = true
        drawPaint.style = Paint.Style.STROKE
        drawPaint.strokeJoin = Paint.Join.ROUND
        drawPaint.strokeCap = Paint.Cap.ROUND
        drawPaint.strokeWidth = shape

        //fill
        fillPaint = Paint(Paint.DITHER_FLAG)
        fillPaint.isAntiAlias = true
        fillPaint.isDither = true
        fillPaint.style = Paint.Style.FILL
        fillPaint.strokeJoin = Paint.Join.ROUND
        fillPaint.strokeCap = Paint.Cap.ROUND
        fillPaint.strokeWidth = shape

        //Stroke
        strokePaint = Paint(Paint.DITHER_FLAG)
        strokePaint.isAntiAlias = true
        strokePaint.isDither = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeJoin = Paint.Join.ROUND
        strokePaint.strokeCap = Paint.Cap.ROUND
        strokePaint.strokeWidth = 1f

        //erase
        erasePaint = Paint(Paint.DITHER_FLAG)
        erasePaint.isAntiAlias = true
        erasePaint.isDither = true
        erasePaint.style = Paint.Style.FILL
        erasePaint.strokeJoin = Paint.Join.ROUND
        erasePaint.strokeCap = Paint.Cap.ROUND
        erasePaint.strokeWidth = shape
    }

    /**
     * Each measure pass reloads the list and replaces the bitmap, discarding earlier content; the
     * next onDraw replay rebuilds it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        loadDrawings(display.width, display.height)
    }

    // Drawings are only displayed here; touches are not handled.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        return false
    }

    /**
     * The bitmap is drawn first and the replay draws on top of it; once the list is cleared, later
     * passes show only the bitmap.
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            canvas.drawBitmap(canvasBitmap, 0f, 0f, canvasPaint)
            onDrawDB(canvas)
        }
    }

    /**
     * Draws with canDraw false are skipped, but their color, erase, fill and size settings are
     * still applied to the paints.
     */
    private fun onDrawDB(canvas: Canvas) {
        if(list != null){
            for (draw in list!!){
                tool = draw.tool
                val coordinates = draw.coordinates
                setColor(draw.color)
                setErase(draw.tool == ERASE)
                setFillMode(draw.fill)
                setShapeSize(draw.shape)
                if(draw.canDraw){
                    for (coord in coordinates){
                        // A coordinate with x2 and y2 of 0 is a single point; otherwise it carries
                        // both corners of a shape.
                        if(coord.x2 == 0f && coord.y2 == 0f){
                            // On down, start takes the first point, anchoring line, rectangle and
                            // circle shapes.
                            if(coord.drag == MotionEvent.ACTION_DOWN){
                                start.x = coord.x
                                start.y = coord.y - startHeight
                            }
                            touchPoint.x = coord.x
                            touchPoint.y = coord.y - startHeight
                        }else{
                            // For x 10, y 1200, x2 60, y2 1300 and startHeight 1000, start becomes
                            // (10,200) and touchPoint (60,300).
                            touchPoint.x =  coord.x2
                            touchPoint.y = coord.y2 - startHeight
                            start.x = coord.x
                            start.y = coord.y - startHeight
                        }

                        // DrawingView stores MotionEvent actions (0 down, 2 move, 1 up); only up
                        // writes pencil, line, rectangle and circle into the bitmap.
                        when(coord.drag){
                            MotionEvent.ACTION_DOWN-> onTouchEventActionDown()
                            MotionEvent.ACTION_MOVE-> onTouchEventActionMove()
                            MotionEvent.ACTION_UP-> onTouchEventActionUp()
                        }

                        // This runs after every coordinate, so a shape appears on screen at each
                        // step as well as in the bitmap on up.
                        drawTool(canvas)
                    }
                }
            }
            list = null
        }
    }

    /**
     * Pencil, line, rectangle and circle draw on the given screen canvas; erase ignores it and
     * works on the bitmap.
     */
    private fun drawTool(canvas: Canvas){
        when (tool) {
            PENCIL -> onDrawPencil(canvas)
            LINE -> onDrawLine(canvas)
            RECTANGLE -> onDrawRectangle(canvas)
            CIRCLE -> onDrawCircle(canvas)
            ERASE -> onEraseDraw()
        }
    }

    /**
     * A pencil stroke is rebuilt from its down and move records; down discards any previous path.
     */
    private fun onTouchEventActionDown() {
        drawPath.reset()
        drawPath.moveTo(touchPoint.x, touchPoint.y)
    }

    private fun onTouchEventActionMove() {
        drawPath.lineTo(touchPoint.x, touchPoint.y)
    }

    /**
     * Up commits the shape to the bitmap through drawCanvas; the pencil path is reset so the next
     * stroke starts empty.
     */
    private fun onTouchEventActionUp() {
        when (tool) {
            PENCIL -> {
                drawCanvas.drawPath(drawPath, drawPaint)
                drawPath.reset()
            }
            LINE -> onDrawLine(drawCanvas)
            RECTANGLE -> onDrawRectangle(drawCanvas)
            CIRCLE -> onDrawCircle(drawCanvas)
            ERASE -> drawPath.lineTo(touchPoint.x, touchPoint.y)
        }
    }

    /**
     * Uses the same band range as the adapter's bind and replaces the list the adapter set;
     * invalidate schedules the replay in onDraw.
     */
    private fun loadDrawings(w: Int, h: Int) {
        val topHeight = Global.screenHeight * (position + 1)
        val bottomHeight = Global.screenHeight  * position
        list = DataManager.getDrawList(topHeight, bottomHeight)
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        drawCanvas = Canvas(canvasBitmap)
        invalidate()
    }

    private fun onDrawPencil(canvas: Canvas) {
        canvas.drawPath(drawPath, drawPaint)
    }

    private fun onDrawLine(canvas: Canvas) {
        canvas.drawLine(start.x, start.y, touchPoint.x, touchPoint.y, drawPaint)
    }

    private fun onDrawRectangle(canvas: Canvas) {
        // Orders corners whatever the drag direction: start (50,80), touchPoint (10,20) give
        // 10,20,50,80.
        val leftPoint = if (start.x > touchPoint.x) touchPoint.x else start.x
        val topPoint = if (start.y > touchPoint.y) touchPoint.y else start.y
        val rightPoint = if (start.x > touchPoint.x) start.x else touchPoint.x
        val bottomPoint = if (start.y > touchPoint.y) start.y else touchPoint.y
        // A filled shape is outlined with the 1 px strokePaint and then filled with fillPaint;
        // setColor never touches strokePaint, so the outline keeps Paint's default color.
        if (fill) {
            canvas.drawRect(leftPoint, topPoint, rightPoint, bottomPoint, strokePaint)
            canvas.drawRect(leftPoint, topPoint, rightPoint, bottomPoint, fillPaint)
        } else canvas.drawRect(leftPoint, topPoint, rightPoint, bottomPoint, drawPaint)
    }

    private fun onDrawCircle(canvas: Canvas) {
        // The same corner ordering as the rectangle; the oval is inscribed in that box.
        val leftPoint = if (start.x > touchPoint.x) touchPoint.x else start.x
        val topPoint = if (start.y > touchPoint.y) touchPoint.y else start.y
        val rightPoint = if (start.x > touchPoint.x) start.x else touchPoint.x
        val bottomPoint = if (start.y > touchPoint.y) start.y else touchPoint.y
        // The float overload of drawOval exists only from API 21, so older devices go through a
        // RectF.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (fill) {
                canvas.drawOval(leftPoint, topPoint, rightPoint, bottomPoint, strokePaint)
                canvas.drawOval(leftPoint, topPoint, rightPoint, bottomPoint, fillPaint)
            } else canvas.drawOval(leftPoint, topPoint, rightPoint, bottomPoint, drawPaint)
        } else {
            val rect = RectF(leftPoint, topPoint, rightPoint, bottomPoint)
            if (fill) {
                canvas.drawOval(rect, strokePaint)
                canvas.drawOval(rect, fillPaint)
            } else canvas.drawOval(rect, drawPaint)
        }
    }

    /**
     * Writes into the bitmap with the CLEAR mode set by setErase, so the pixels become
     * transparent. In fill mode a rectangle between start and touchPoint is cleared; otherwise a
     * line of the erase stroke width is cleared.
     */
    private fun onEraseDraw() {
        if (fill) {
            drawCanvas.drawRect(start.x, start.y, touchPoint.x, touchPoint.y, erasePaint)
            drawCanvas.drawRect(start.x, start.y, touchPoint.x, touchPoint.y, erasePaint)
        } else {
            drawCanvas.drawLine(start.x, start.y, touchPoint.x, touchPoint.y, erasePaint)
            // Moving start to touchPoint chains successive erase points into one continuous line.
            start.x = touchPoint.x
            start.y = touchPoint.y
        }
    }

    /**
     * Colors are stored as hex digits without the leading #; "FF0000" becomes red, and
     * Color.parseColor throws IllegalArgumentException on a malformed value.
     */
    private fun setColor(newColor: String) {
        invalidate()
        val paintColor = Color.parseColor("#$newColor")
        drawPaint.color = paintColor
        fillPaint.color = paintColor
    }

    /**
     * Size 3 at density 2 gives 6 px, so the stroke width is 12.
     */
    private fun setShapeSize(newSize: Float) {
        shape = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, newSize,
            resources.displayMetrics
        )
        drawPaint.strokeWidth = shape  * 2.0f
        erasePaint.strokeWidth = shape  * 2.0f
        shape = newSize
    }

    /**
     * Once set, erasePaint keeps CLEAR; the other branch only resets the modes of drawPaint and
     * fillPaint.
     */
    private fun setErase(isErase: Boolean) {
        if (isErase) {
            erasePaint.alpha = 0
            erasePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        } else {
            drawPaint.xfermode = null
            fillPaint.xfermode = null
        }
    }

    private fun setFillMode(isFill: Boolean) {
        fill = isFill
    }

    /**
     * These are the tool codes compared against Draw.tool.
     */
    companion object {
        const val PENCIL = 1
        const val LINE = 2
        const val RECTANGLE = 3
        const val CIRCLE = 4
        const val ERASE = 5
    }
}
