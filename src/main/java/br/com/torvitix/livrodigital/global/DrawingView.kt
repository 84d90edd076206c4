/*
 * A touch drawing surface that keeps finished strokes in an offscreen bitmap and previews the
 * stroke in progress on top of it. onTouchEvent tracks the gesture's start and current point,
 * records the gesture through DataManager and calls invalidate; onDraw copies the bitmap to the
 * screen and then draws the preview for the current tool. On release, the same drawing routines
 * paint onto drawCanvas, which writes into the bitmap. The bitmap must exist, from onMeasure or
 * loadBitmapFromView, before onDraw runs.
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

class DrawingView(ctx: Context, attrs: AttributeSet) : View(ctx, attrs) {
    /**
     * Freehand path for PENCIL and ERASE; reset at each press and, for PENCIL, after it is
     * committed.
     */
    private var drawPath: Path? = null

    /**
     * Only used to copy canvasBitmap to the screen in onDraw.
     */
    private var canvasPaint: Paint? = null
    private var drawPaint: Paint? = null
    private var fillPaint: Paint? = null
    /**
     * One-pixel outline drawn under filled shapes; setColor never changes it, so it keeps Paint's
     * default black.
     */
    private var strokePaint: Paint? = null
    /**
     * Clears pixels only after setErase(true) gives it CLEAR mode.
     */
    private var erasePaint: Paint? = null

    private var fill = false

    /**
     * Stroke size in dp; the pixel width on the paints is derived in setShapeSize.
     */
    private var shape = 1f
    private var drawColor = DEFAULT_COLOR

    /**
     * Wraps canvasBitmap, so anything drawn here persists across frames.
     */
    private var drawCanvas: Canvas? = null
    private var canvasBitmap: Bitmap? = null
    var mRecyclerView: CustomRecyclerView? = null

    private var isDrawing = false
    var tool = 1

    /**
     * The paints are built before the setters run, because each setter dereferences them with !!.
     */
    private fun initializeDrawingView() {
        drawPath = Path()
        canvasPaint = Paint(Paint.DITHER_FLAG).apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = shape
        }

        drawPaint = Paint(Paint.DITHER_FLAG).apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = shape
        }

        fillPaint = Paint(Paint.DITHER_FLAG).apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.FILL
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = shape
        }

        strokePaint = Paint(Paint.DITHER_FLAG).apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 1f
        }

        erasePaint = Paint(Paint.DITHER_FLAG).apply {
            isAntiAlias = true
            isDither = true
            style = Paint.Style.FILL
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            strokeWidth = shape
        }

        // Overrides DEFAULT_COLOR, so a new view starts with black.
        setColor("000000")
        setFillMode(false)
        setErase(false)
        setShapeSize(1f)

        tool = PENCIL
    }

    init {
        initializeDrawingView()
    }

    /**
     * The bitmap is created only on the first measure and is sized to the display, not the view;
     * later measures only rebuild drawCanvas around it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        loadDrawings(display!!.width, display.height)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.run {
            drawBitmap(canvasBitmap!!, 0f, 0f, canvasPaint)
            // The preview is drawn only while a finger is down. ERASE draws onto drawCanvas
            // instead of this canvas, so erasing reaches the bitmap during the drag.
            if (isDrawing) {
                when (tool) {
                    PENCIL -> onDrawPencil(this)
                    LINE -> onDrawLine(this)
                    RECTANGLE -> onDrawRectangle(this)
                    CIRCLE -> onDrawCircle(this)
                    ERASE -> onEraseDraw()
                }
            }
        }
    }

    private val start = PointF()
    private val touchPoint = PointF()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        touchPoint.set(event.x, event.y)
        // Actions other than down, move and up, such as cancel, return false without changing
        // state.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrawing = true
                start.set(touchPoint.x, touchPoint.y)
                onTouchEventActionDown()
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                onTouchEventActionMove()
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                isDrawing = false
                onTouchEventActionUp()
                mRecyclerView?.adapter?.notifyDataSetChanged()
                invalidate()
            }
            else -> return false
        }
        return true
    }

    /**
     * Each press starts a new DataManager record with the current tool, size, colour and fill
     * settings. Shapes store no point here; their start and end points are recorded together on
     * release.
     */
    private fun onTouchEventActionDown() {
        mRecyclerView?.visibility = View.GONE
        DataManager.createDraw(
            drawTool = tool,
            drawShape = shape,
            drawCan = true,
            drawColor = drawColor,
            drawFill = fill
        )
        when (tool) {
            PENCIL, ERASE -> {
                DataManager.createCoordinate(touchPoint, coordDrag = MotionEvent.ACTION_DOWN)
                drawPath!!.reset()
                drawPath!!.moveTo(touchPoint.x, touchPoint.y)
            }
            else -> {}
        }
    }

    private fun onTouchEventActionMove() {
        when (tool) {
            PENCIL, ERASE -> {
                DataManager.createCoordinate(touchPoint, coordDrag = MotionEvent.ACTION_MOVE)
                drawPath!!.lineTo(touchPoint.x, touchPoint.y)
            }
            else -> {}
        }
    }

    /**
     * Shapes are committed by calling the preview routines again with drawCanvas, so on-screen
     * preview and saved result match.
     */
    private fun onTouchEventActionUp() {
        when (tool) {
            PENCIL -> {
                DataManager.createCoordinate(touchPoint, coordDrag = MotionEvent.ACTION_UP)
                drawCanvas!!.drawPath(drawPath!!, drawPaint!!)
                drawPath!!.reset()
            }
            LINE -> {
                DataManager.createCoordinate(start, touchPoint, MotionEvent.ACTION_UP)
                onDrawLine(drawCanvas!!)
            }
            RECTANGLE -> {
                DataManager.createCoordinate(start, touchPoint, MotionEvent.ACTION_UP)
                onDrawRectangle(drawCanvas!!)
            }
            CIRCLE -> {
                DataManager.createCoordinate(start, touchPoint, MotionEvent.ACTION_UP)
                onDrawCircle(drawCanvas!!)
            }
            // No paint call is needed; onEraseDraw already cleared the pixels while dragging.
            ERASE -> {
                DataManager.createCoordinate(touchPoint, coordDrag = MotionEvent.ACTION_UP)
                drawPath!!.lineTo(touchPoint.x, touchPoint.y)
            }
        }
        // The list was hidden on press; it reappears here, and onTouchEvent then refreshes its
        // adapter.
        mRecyclerView?.visibility = View.VISIBLE
    }

    private fun loadDrawings(width: Int, height: Int) {
        if (canvasBitmap == null)
            canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        drawCanvas = Canvas(canvasBitmap!!)
    }

    private fun onDrawPencil(canvas: Canvas) {
        canvas.drawPath(drawPath!!, drawPaint!!)
    }

    private fun onDrawLine(canvas: Canvas) {
        canvas.drawLine(start.x, start.y, touchPoint.x, touchPoint.y, drawPaint!!)
    }

    /**
     * Corners are normalised so any drag direction works, e.g. start (100,50) and end (40,80) give
     * left 40, top 50, right 100, bottom 80. When filled, the black outline is drawn first and the
     * fill is painted over it.
     */
    private fun onDrawRectangle(canvas: Canvas) {
        val leftPoint = if (start.x > touchPoint.x) touchPoint.x else start.x
        val topPoint = if (start.y > touchPoint.y) touchPoint.y else start.y
        val rightPoint = if (start.x > touchPoint.x) start.x else touchPoint.x
        val bottomPoint = if (start.y > touchPoint.y) start.y else touchPoint.y
        if (fill) {
            canvas.drawRect(leftPoint, topPoint, rightPoint, bottomPoint, strokePaint!!)
            canvas.drawRect(leftPoint, topPoint, rightPoint, bottomPoint, fillPaint!!)
        } else {
            canvas.drawRect(leftPoint, topPoint, rightPoint, bottomPoint, drawPaint!!)
        }
    }

    private fun onDrawCircle(canvas: Canvas) {
        val leftPoint = if (start.x > touchPoint.x) touchPoint.x else start.x
        val topPoint = if (start.y > touchPoint.y) touchPoint.y else start.y
        val rightPoint = if (start.x > touchPoint.x) start.x else touchPoint.x
        val bottomPoint = if (start.y > touchPoint.y) start.y else touchPoint.y
        // The four-float drawOval overload exists only from API 21; older versions go through a
        // RectF.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (fill) {
                canvas.drawOval(leftPoint, topPoint, rightPoint, bottomPoint, strokePaint!!)
                canvas.drawOval(leftPoint, topPoint, rightPoint, bottomPoint, fillPaint!!)
            } else {
                canvas.drawOval(leftPoint, topPoint, rightPoint, bottomPoint, drawPaint!!)
            }
        } else {
            val oval = RectF(leftPoint, topPoint, rightPoint, bottomPoint)
            if (fill) {
                canvas.drawOval(oval, strokePaint!!)
                canvas.drawOval(oval, fillPaint!!)
            } else {
                canvas.drawOval(oval, drawPaint!!)
            }
        }
    }

    /**
     * In line mode, each frame clears the segment from start to the current point and then moves
     * start forward, so successive frames chain into a continuous erased trail.
     */
    private fun onEraseDraw() {
        if (fill) {
            drawCanvas!!.drawRect(start.x, start.y, touchPoint.x, touchPoint.y, erasePaint!!)
            drawCanvas!!.drawRect(start.x, start.y, touchPoint.x, touchPoint.y, erasePaint!!)
        } else {
            drawCanvas!!.drawLine(start.x, start.y, touchPoint.x, touchPoint.y, erasePaint!!)
            start.set(touchPoint.x, touchPoint.y)
        }
    }

    /**
     * Expects hex without '#', e.g. "FF0000"; Color.parseColor throws IllegalArgumentException for
     * anything it cannot parse. The string form is kept for the next createDraw.
     */
    fun setColor(newColor: String) {
        invalidate()
        val paintColor = Color.parseColor("#$newColor")
        drawPaint!!.color = paintColor
        fillPaint!!.color = paintColor
        drawColor = newColor
    }

    /**
     * Converts dp to pixels and doubles it, e.g. size 2 at density 1.5 gives 3 px, so the stroke
     * is 6 px. strokePaint keeps its 1 px width.
     */
    fun setShapeSize(newSize: Float) {
        val pixelAmount = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            newSize, resources.displayMetrics
        )
        drawPaint!!.strokeWidth = pixelAmount * 2
        erasePaint!!.strokeWidth = pixelAmount * 2
        shape = newSize
    }

    /**
     * The false branch resets drawPaint and fillPaint only, so erasePaint keeps CLEAR once it has
     * been set.
     */
    fun setErase(isErase: Boolean) {
        if (isErase) {
            erasePaint!!.alpha = 0
            erasePaint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        } else {
            drawPaint!!.xfermode = null
            fillPaint!!.xfermode = null
        }
    }

    fun setFillMode(isFill: Boolean) {
        fill = isFill
    }

    /**
     * Copies another view's current rendering into a new bitmap that replaces the drawing surface;
     * later measures keep it because canvasBitmap is no longer null. Returns early on a zero-sized
     * view, for which Bitmap.createBitmap would throw.
     */
    fun loadBitmapFromView(v: View) {
        if (v.width == 0 || v.height == 0) {
            return
        }
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        v.layout(v.left, v.top, v.right, v.bottom)
        v.draw(canvas)
        canvasBitmap = bitmap
        // Finished strokes go on into the new bitmap.
        drawCanvas = canvas
        invalidate()
    }

    companion object {
        private const val DEFAULT_COLOR = "0000FF"

        // TOOLS
        const val PENCIL = 1
        const val LINE = 2
        const val RECTANGLE = 3
        const val CIRCLE = 4
        const val ERASE = 5
    }
}
