/*
 * Builds a game lobby inside a TableLayout from the games.xml asset and handles taps that either
 * buy a locked game with coins or open an unlocked game's URL. The constructor parses the asset
 * into GameEntry records, empties every TableRow, then inflates one game_item view per entry and
 * draws its locked or unlocked look. Each entry keeps its view, so onClick finds the entry by view
 * identity. Lock flags are read from Globals.user while loading and written back after a purchase.
 */
package com.miveza.slotsbonuses

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

class LobbyManager(table: TableLayout) : View.OnClickListener {
    private val TAG = LobbyManager::class.java.simpleName
    private var m_Games: MutableList<GameEntry> = ArrayList()

    /**
     * ID is the game's position among game elements in the asset, and it also indexes the
     * game_icons array and the user's lock flags.
     */
    private class GameEntry(val ID: Int, val Name: String, val Price: Int, val URL: String) {
        var Layout: View? = null
        var IsLocked = true
    }

    /*
        //  Constructor
     */
    init {
        m_Games = ArrayList<GameEntry>()
        if (loadGamesData()) {
            val context = Globals.context as Activity
            val ltInflater = context.layoutInflater

            val viewCount = table.childCount
            for (i in 0 until viewCount) {
                // Every child is cast to TableRow, so any other child type throws
                // ClassCastException here.
                val row = table.getChildAt(i) as TableRow
                row.removeAllViews()
            }

            // games are spread alternately over the first two rows
            var rowID = 0
            for (i in m_Games.indices) {
                val row = table.getChildAt(rowID)
                if (row is TableRow) {
                    val item = ltInflater.inflate(R.layout.game_item, null)
                    val g = m_Games[i]
                    g.Layout = item
                    item.setOnClickListener(this)
                    row.addView(item)
                    updateGameState(g)
                }
                // Alternates 0, 1, 0, and so on. With five games, row 0 gets games 0, 2 and 4, and
                // row 1 gets games 1 and 3. A missing row or a non-row child makes its game be
                // skipped.
                rowID = (rowID + 1) % 2
            }

        }
    }

    /**
     * Returns false if the asset is missing or cannot be parsed or read. Games added before the
     * error stay in m_Games.
     */
    private fun loadGamesData(): Boolean {
        var isOk = true
        var f: InputStream? = null
        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val xpp = factory.newPullParser()

            f = Globals.context!!.assets.open("games.xml")
            xpp.setInput(InputStreamReader(f))
            var gameID = 0
            while (xpp.next() != XmlPullParser.END_DOCUMENT) {
                if ((xpp.eventType == XmlPullParser.START_TAG) &&
                    ("game" == xpp.name)
                ) {
                    // Attributes are read by position, not by name: first the name, then the
                    // price, then the URL. A non-numeric price throws NumberFormatException, which
                    // is not caught here.
                    val name = xpp.getAttributeValue(0)
                    val price = Integer.parseInt(xpp.getAttributeValue(1))
                    val url = xpp.getAttributeValue(2)

                    val game = GameEntry(gameID, name, price, url)

                    // A game priced 0 or less is unlocked, whatever the stored flag says.
                    game.IsLocked = Globals.user!!.isGameLocked(gameID) && (price > 0)
                    m_Games.add(game)
                    gameID++
                }
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace(); isOk = false
        } catch (e: XmlPullParserException) {
            e.printStackTrace(); isOk = false
        } catch (e: IOException) {
            e.printStackTrace(); isOk = false
        } finally {
            f?.close()
        }

        return isOk
    }

    /**
     * The panel, currency, lock icon and price are shown only while the game is locked.
     */
    private fun updateGameState(g: GameEntry) {
        val gVis = if (g.IsLocked) View.VISIBLE else View.GONE
        val price = g.Layout!!.findViewById<TextView>(R.id.price)
        val ico = g.Layout!!.findViewById<ImageView>(R.id.ico)

        price.text = g.Price.toString()

        val icons = Globals.context!!.resources.obtainTypedArray(R.array.game_icons)
        // Falls back to game_01 when the icon array has no entry at the game's ID.
        ico.setImageResource(icons.getResourceId(g.ID, R.drawable.game_01))
        icons.recycle()

        g.Layout!!.findViewById<View>(R.id.panel).visibility = gVis
        g.Layout!!.findViewById<View>(R.id.currency).visibility = gVis
        g.Layout!!.findViewById<View>(R.id.lock).visibility = gVis
        price.visibility = gVis
    }

    private fun findEntryByView(view: View): GameEntry? {
        for (g in m_Games) {
            if (g.Layout === view) return g
        }
        return null
    }

    /*
        //  View.OnClickListener
     */
    override fun onClick(view: View) {
        val entry = findEntryByView(view)
        // A view that belongs to no entry gives null, and this line then throws.
        if (entry!!.IsLocked) {
            Log.d(TAG, "try purchase game name: " + entry.Name)
            // On success, coins are deducted, the unlocked flag is saved for the user and the view
            // is redrawn. Otherwise the lock icon plays the scale animation.
            if (Globals.user!!.canPurchase(entry.Price)) {
                Globals.user!!.modifyUserCoins(-entry.Price)
                entry.IsLocked = false
                Globals.user!!.setGameLocked(entry.ID, entry.IsLocked)
                updateGameState(entry)
            } else {
                val anim = AnimationUtils.loadAnimation(Globals.context, R.anim.scale)
                val lock = view.findViewById<View>(R.id.lock)
                lock.startAnimation(anim)
            }

        } else {
            Log.d(TAG, "load game name: " + entry.Name)
            Globals.browser!!.loadUrl(entry.URL)
        }
    }
}
