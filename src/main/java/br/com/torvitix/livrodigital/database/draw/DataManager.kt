package br.com.torvitix.livrodigital.database.draw

import android.graphics.PointF

import br.com.torvitix.livrodigital.global.Global

import io.realm.Realm
import io.realm.RealmList

import java.util.UUID

/**
 * Gerenciador de banco de dados de desenho. Todo gerenciamento e interação com desenhos passa por aqui.
 */
object DataManager {

    /**
     * Cria uma lista de desenhos para um livro, ou reaproveita a existente para o mesmo caminho.
     *
     * @param path Caminho do livro que será chamado de [Global.OD_PATH]
     */
    fun createDrawList(path: String) {
        realm{ realm ->
            val list = realm.where(DrawContent::class.java).equalTo("path", path).findAll()
            // Reusing the first match keeps one DrawContent per path on repeated calls.
            val drawContent: DrawContent = if (list.isNotEmpty()) {
                list.first()!!
            } else {
                DrawContent()
            }
            drawContent.path = path

            realm.copyToRealm(drawContent)
        }
    }

    /**
     * Cria um objeto ([Draw]) que vai receber as coordenadas de um desenho.
     *
     * @param drawTool Tipo de ferramenta em inteiro.
     * @param drawShape Espessura do traço ou do texto.
     * @param drawCan Flag que representa se o desenho está visível (pode ser desfeito ou refeito).
     * @param drawColor Cor do traço.
     * @param drawFill Flag de preenchimento do desenho.
     */
    fun createDraw(drawTool: Int, drawShape: Float, drawCan: Boolean, drawColor: String, drawFill: Boolean): Draw {
        val draw = Draw()
        val drawList = getDrawContent(Global.OD_PATH)
        drawList?.let {
            // Hidden (undone) draws are purged before the new draw is appended, so they can no
            // longer be redone. Example: 10 draws with 5 hidden leave 5, and then 6 after the
            // append.
            updateFIFO()
            realm{ realm ->
                draw.id = UUID.randomUUID().toString()
                draw.tool = drawTool
                draw.fill = drawFill
                draw.shape = drawShape
                draw.canDraw = drawCan
                draw.color = drawColor
                drawList.draws.add(draw)

                realm.copyToRealm(drawList)
            }
        }
        // Without a DrawContent for Global.OD_PATH, this Draw is never stored and no id is set on
        // it here.
        return draw
    }

    /**
     * Cria uma coordenada e a adiciona ao último desenho.
     *
     * @param coord Ponto x, y principal do toque
     * @param coord2 Caso seja necessário adicionar outra coordenada ao desenho, basta informar esse campo.
     * @param coordDrag Valor de arraste (drag) da coordenada
     */
    fun createCoordinate(coord: PointF, coord2: PointF? = null, coordDrag: Int) {
        val drawContent = getDrawContent(Global.OD_PATH)
        drawContent?.let {

            realm{ realm ->
                val coordinate = DrawCoordinate()

                // Ponto x e y do toque + posição da tela
                coordinate.x = coord.x + Global.screenPosX
                // Stored coordinates include the screen offset, so they are page positions rather
                // than view positions. Example: a touch at y=100 with screenPosY=2000 is stored as
                // 2100.
                coordinate.y = coord.y + Global.screenPosY
                coordinate.drag = coordDrag

                //Marcações usadas no filtro de getDrawList
                //Max e min em x e em y.
                if (drawContent.draws.isNotEmpty()) {
                    val draw = drawContent.draws.last()!!
                    // Bounds are taken from the stored, offset values, which is the same space
                    // getDrawList filters in.
                    setMinMax(draw, coordinate.x, coordinate.y)
                }

                //Em caso de adicionar uma segunda coordenada
                if (coord2 != null) {
                    coordinate.x2 = coord2.x + Global.screenPosX
                    coordinate.y2 = coord2.y + Global.screenPosY

                    //Marcações usadas no filtro de getDrawList
                    //Max e min em x e em y.
                    drawContent.draws.lastOrNull()?.let { setMinMax(it, coordinate.x2, coordinate.y2) }
                }

                //Último desenho adiciona uma coordenada
                if (drawContent.draws.isNotEmpty()) {
                    // Coordinates always go to the last draw, so createDraw must run before the
                    // points of a new stroke. With no draws at all, the coordinate is dropped.
                    drawContent.draws.last()!!.coordinates.add(coordinate)
                }

                realm.copyToRealm(drawContent)
            }
        }
    }

    /**
     * Seta na [Draw] a marcação de minimo e maximo em x e em y.
     *
     * @param draw [Draw] a ser operado
     * @param x Ponto x para analise de [Draw]
     * @param y Ponto y para analise de [Draw]
     */
    internal fun setMinMax(draw: Draw, x: Float, y: Float) {
        // A null bound means the draw has no points yet, so the first point sets all four bounds.
        // Example: (5,10) then (3,20) gives xMin 3, xMax 5, yMin 10, yMax 20.
        if(draw.xMax != null){
            if (draw.xMax!!  < x) draw.xMax = x
        }else{
            draw.xMax = x
        }

        if(draw.yMax != null){
            if (draw.yMax!! < y) draw.yMax = y
        }else{
            draw.yMax = y
        }

        if(draw.xMin != null){
            if (draw.xMin!! > x) draw.xMin = x
        }else{
            draw.xMin = x
        }

        if(draw.yMin != null){
            if (draw.yMin!! > y) draw.yMin = y
        }else{
            draw.yMin = y
        }
    }

    /**
     * Pega o conteúdo inteiro de desenho de um livro.
     *
     * @param path Caminho do livro para pesquisa no DB.
     * @return Objeto [DrawContent] representando o livro, ou null caso não exista.
     */
    fun getDrawContent(path: String): DrawContent? {
        val realm = Realm.getDefaultInstance()
        val list = realm.where(DrawContent::class.java).equalTo("path", path).findAll()
        if (list.isNotEmpty()) {
            return list.first()
        }
        return null
    }

    /**
     * Lista os desenhos do livro atual que estão dentro da faixa vertical informada.
     *
     * Um desenho entra na lista se o seu máximo ou o seu mínimo em y estiver entre [yMin] e [yMax],
     * ou se ele cobrir toda a faixa.
     *
     * @param yMax Máximo em y da área a ser desenhada
     * @param yMin Mínimo em y da área a ser desenhada
     */
    fun getDrawList(yMax: Int, yMin: Int): List<Draw> {
        val list = Realm.getDefaultInstance().where(DrawContent::class.java).equalTo("path", Global.OD_PATH).findAll()
        val returnList = ArrayList<Draw>()
        if (list.isNotEmpty()) {
            // Every DrawContent matching the path is scanned here, while getDrawContent uses only
            // the first.
            list.forEach {
                it.draws.forEach { draw ->
                    if(draw.yMax != null && draw.yMin != null && draw.xMax != null && draw.xMin != null) {
                        // Both ends of the band are inclusive. Example: for the band 100..200, a
                        // draw spanning y 150..300 enters through its yMin, one spanning 50..300
                        // through covering the band.
                        if ((draw.yMax!! <= yMax && draw.yMax!!  >= yMin)
                            || (draw.yMin!! <= yMax && draw.yMin!! >= yMin)
                            || (draw.yMin!! <= yMin && draw.yMax!! >= yMax)
                        ) {
                            returnList.add(draw)
                        }
                    }
                }
            }
        }
        return returnList
    }

    /**
     * Desfazer ultimo draw.
     */
    fun undoDraw() {
        val drawList = getDrawContent(Global.OD_PATH)
        drawList?.let {
            realm{ realm ->
                for (x in drawList.draws.reversed()) {
                    if (x!!.canDraw) {
                        x.canDraw = false
                        break
                    }
                }

                realm.copyToRealm(drawList)
            }
        }
    }

    /**
     * Refazer último draw.
     */
    fun redoDraw() {
        val drawList = getDrawContent(Global.OD_PATH)
        drawList?.let {
            realm{ realm ->
                for (x in drawList.draws) {
                    if (!x!!.canDraw) {
                        x.canDraw = true
                        break
                    }
                }

                realm.copyToRealm(drawList)
            }
        }
    }

    /**
     * Sistema FIFO para manipulação de desenhos e renderização.
     *
     * Apaga todos os desenhos que estão invisiveis e mantém apenas os visiveis.
     * Exemplo:
     *
     * Se existem 10 desenhos na lista; desses 10 somente 5 estão visiveis (canDraw = true), o
     * sistema remove os 5 não visiveis.
     */
    private fun updateFIFO() {
        val drawList = getDrawContent(Global.OD_PATH)
        drawList?.let {
            realm{ realm ->
                val fifoList = RealmList<Draw>()
                for (x in drawList.draws) {
                    if (x!!.canDraw) {
                        fifoList.add(x)
                    }
                }

                drawList.draws = fifoList
                realm.copyToRealm(drawList)
            }
        }
    }

    /**
     * Apaga tudo sobre um draw, limpando a lista totalmente.
     */
    fun deleteAllDraws() {
        val drawList = getDrawContent(Global.OD_PATH)
        drawList?.let {
            realm{ realm ->
                drawList.draws = RealmList()
                realm.copyToRealm(drawList)
            }
        }
    }

    /**
     * Método para verificar se o tutorial do "meter" do menu foi concluido pela primeira vez.
     *
     * @return True caso já tenha sido concluido e False caso contrário.
     */
    fun hasDoneMenuTutorial(): Boolean {
        Realm.getDefaultInstance().use { realm ->
            val list = realm.where(Tutorial::class.java)?.findAll()
            if (list != null && !list.isEmpty()) {
                // Only the first Tutorial row is read; with no row, the tutorial counts as not done.
                return list.get(0)!!.doMenuTutorial
            }
            return false
        }
    }

    /**
     * Seta que o tutorial do menu foi concluido na PRIMEIRA vez.
     */
    fun doneMenuTutorial() {
        realm{ realm ->
            val q = realm.where(Tutorial::class.java)?.findAll()
            // Tutorial flags live in a single row; a new row is made only when none exists, so the
            // other flags on an existing row are kept.
            var tutorial = Tutorial()
            if (q != null && !q.isEmpty()) {
                tutorial = q.first()!!
            }
            tutorial.doMenuTutorial = true
            realm.copyToRealm(tutorial)
        }
    }

    /**
     * Método para verificar se o tutorial do "meter" do desenho foi concluído pela primeira vez.
     *
     * @return True caso já tenha sido concluido e False caso contrário.
     */
    fun hasDoneDrawTutorial(): Boolean {
        Realm.getDefaultInstance().use { realm ->
            val list = realm.where(Tutorial::class.java)?.findAll()
            if (list != null && !list.isEmpty()) {
                return list.get(0)!!.doDrawTutorial
            }
            return false
        }
    }

    /**
     * Seta que o tutorial de menu desenho foi concluido na PRIMEIRA vez.
     */
    fun doneDrawTutorial() {
        realm{ realm ->
            val q = realm.where(Tutorial::class.java)?.findAll()
            // The first Tutorial row is reused, so setting this flag leaves the menu and search
            // flags unchanged.
            var tutorial = Tutorial()
            if (q != null && !q.isEmpty()) {
                tutorial = q.first()!!
            }
            tutorial.doDrawTutorial = true
            realm.copyToRealm(tutorial)
        }
    }

    /**
     * Método para verificar se o tutorial do "meter" de busca foi concluído pela primeira vez.
     *
     * @return True caso já tenha sido concluido e False caso contrário.
     */
    fun hasDoneSearchTutorial(): Boolean {
        Realm.getDefaultInstance().use { realm ->
            val list = realm.where(Tutorial::class.java)?.findAll()
            if (list != null && !list.isEmpty()) {
                return list.get(0)!!.doSearchTutorial
            }
            return false
        }
    }

    /**
     * Seta que o tutorial de busca foi concluido na PRIMEIRA vez.
     */
    fun doneSearchTutorial() {
        realm{ realm ->
            val q = realm.where(Tutorial::class.java)?.findAll()
            // The first Tutorial row is reused, so setting this flag leaves the menu and draw
            // flags unchanged.
            var tutorial = Tutorial()
            if (q != null && !q.isEmpty()) {
                tutorial = q.first()!!
            }
            tutorial.doSearchTutorial = true
            realm.copyToRealm(tutorial)
        }
    }

    /**
     * Executa o [handler] dentro de uma transação do Realm padrão e fecha a instância ao final.
     */
    private fun realm(handler: (Realm) -> Unit) {
        val realm = Realm.getDefaultInstance()
        // Every write in this object goes through this helper, so each handler runs inside one
        // transaction on its own instance.
        realm.beginTransaction()
        try {
            handler(realm)
            realm.commitTransaction()
        } finally {
            // A handler that throws leaves no open transaction or instance behind.
            if (realm.isInTransaction) realm.cancelTransaction()
            realm.close()
        }
    }
}
