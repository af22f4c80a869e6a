/*
 * Keeps one shared instance per session class, created on demand by the synchronized getSession
 * and kept in a map until a caller forces a replacement. The no-argument accessors reuse the
 * cached session, while the Boolean overloads let a caller pass true to discard it and start
 * fresh. The settings helpers, the Room database and the rating attribute list all read the
 * context stored by setContext, so setContext must run before any of them. The database and the
 * attribute list are each built once on first access and then reused.
 */
package com.pelnonix.android.ypmobile.data

import android.content.Context
import androidx.room.Room
import com.pelnonix.android.ypmobile.R
import com.pelnonix.android.ypmobile.data.room.AppDatabase
import com.pelnonix.android.ypmobile.data.room.RatingAttributesDao
import com.pelnonix.android.ypmobile.data.session.AppSession
import com.pelnonix.android.ypmobile.data.session.FeaturedCollectionsSession
import com.pelnonix.android.ypmobile.data.session.HomeSession
import com.pelnonix.android.ypmobile.data.session.MIPSession
import com.pelnonix.android.ypmobile.data.session.MenuSession
import com.pelnonix.android.ypmobile.data.session.MyBookSession
import com.pelnonix.android.ypmobile.data.session.MyHistorySession
import com.pelnonix.android.ypmobile.data.session.NotesSession
import com.pelnonix.android.ypmobile.data.session.PTASession
import com.pelnonix.android.ypmobile.data.session.SRPSession
import com.pelnonix.android.ypmobile.data.session.SearchSession
import com.pelnonix.android.ypmobile.data.session.UserSession
import java.lang.ref.WeakReference

abstract class Data
{
    companion object
    {
        @JvmStatic
        fun appSession(): AppSession
        {
            // Passing false returns the cached AppSession, or creates and caches one if none
            // exists yet.
            return getSession(AppSession::class.java, false) as AppSession
        }

        // With true, any cached AppSession is dropped and a new one replaces it, so references
        // taken earlier no longer match what later calls return.
        fun appSession(create: Boolean): AppSession
        {
            return getSession(AppSession::class.java, create) as AppSession
        }

        @JvmStatic
        fun appSettings(): AppSettings
        {
            // Builds a new AppSettings on every call; the double !! throws NullPointerException if
            // setContext never ran or the context has been collected.
            return AppSettings(m_context!!.get()!!)
        }

        @JvmStatic
        fun debugSettings(): DebugSettings
        {
            return DebugSettings(m_context!!.get()!!)
        }

        fun homeSession(): HomeSession
        {
            return getSession(HomeSession::class.java, false) as HomeSession
        }

        fun homeSession(create: Boolean): HomeSession
        {
            return getSession(HomeSession::class.java, create) as HomeSession
        }

        @JvmStatic
        fun mipSession(): MIPSession
        {
            return getSession(MIPSession::class.java, false) as MIPSession
        }

        fun mipSession(create: Boolean): MIPSession
        {
            return getSession(MIPSession::class.java, create) as MIPSession
        }

        @JvmStatic
        fun featuredCollectionsSession(): FeaturedCollectionsSession
        {
            return getSession(FeaturedCollectionsSession::class.java, false) as FeaturedCollectionsSession
        }

        @JvmStatic
        fun myBookSession(): MyBookSession
        {
            return getSession(MyBookSession::class.java, false) as MyBookSession
        }

        fun myBookSession(create: Boolean): MyBookSession
        {
            return getSession(MyBookSession::class.java, create) as MyBookSession
        }

        @JvmStatic
        fun menuSession(): MenuSession
        {
            return getSession(MenuSession::class.java, false) as MenuSession
        }

        @JvmStatic
        fun ptaSession(): PTASession
        {
            return getSession(PTASession::class.java, false) as PTASession
        }

        fun myHistorySession(create: Boolean): MyHistorySession
        {
            return getSession(MyHistorySession::class.java, create) as MyHistorySession
        }

        fun notesSession(): NotesSession
        {
            return getSession(NotesSession::class.java, false) as NotesSession
        }

        fun notesSession(create: Boolean): NotesSession
        {
            return getSession(NotesSession::class.java, create) as NotesSession
        }

        @JvmStatic
        fun searchSession(): SearchSession
        {
            return getSession(SearchSession::class.java, false) as SearchSession
        }

        fun searchSession(create: Boolean): SearchSession
        {
            return getSession(SearchSession::class.java, create) as SearchSession
        }

        @JvmStatic
        fun setContext(context: Context)
        {
            // A weak reference keeps this static field from holding the context alive; the
            // settings factories, appDB and allRatingAttributes all read it.
            m_context = WeakReference(context)
        }

        @JvmStatic
        fun srpSession(): SRPSession
        {
            return getSession(SRPSession::class.java, false) as SRPSession
        }

        fun srpSession(create: Boolean): SRPSession
        {
            return getSession(SRPSession::class.java, create) as SRPSession
        }

        @JvmStatic
        fun userSettings(): UserSettings
        {
            return UserSettings(m_context!!.get()!!)
        }

        @JvmStatic
        fun ypUserAction(): YPUserAction
        {
            return YPUserAction(m_context!!.get()!!)
        }

        // Returns the cached session of the given class; a new one is created when none is cached or forceNew is set.
        @Synchronized
        private fun getSession(sessionClass: Class<*>, forceNew: Boolean): Any?
        {
            if (m_sessions == null)
            {
                m_sessions = HashMap()
            }

            // Sessions are the map keys and their class is the value, so a lookup scans every
            // entry. A session lives until a forced new one replaces it.
            for (key in m_sessions!!.keys)
            {
                // Each stored value is the exact Class that was requested when the instance was
                // created, so a match means a session of this class is cached.
                if (sessionClass == m_sessions!![key])
                {
                    if (!forceNew)
                    {
                        return key
                    }

                    // Breaking right after the removal matters: continuing to iterate the key set
                    // after removing from the map would throw ConcurrentModificationException.
                    m_sessions!!.remove(key)
                    break
                }
            }

            try
            {
                // Needs an accessible no-argument constructor. If creation fails, null is returned
                // after a forced removal has already dropped the old session, and the caller's
                // non-null cast then throws.
                val session = sessionClass.newInstance()
                // Caching before returning lets later non-forced calls find this instance.
                m_sessions!![session] = sessionClass
                return session
            }
            catch (e: Exception)
            {
                e.printStackTrace()
                return null
            }
        }

        // The only accessor for UserSession; there is no overload without the flag, so every
        // caller decides whether to replace the cached one.
        fun userSession(forceNew: Boolean): UserSession
        {
            return getSession(UserSession::class.java, forceNew) as UserSession
        }

        @JvmStatic
        val appDB : AppDatabase?
            get()
            {
                // Built once: on first creation Room copies the prepackaged asset into the app's
                // database file, and allowMainThreadQueries lets callers such as
                // allRatingAttributes query it on the main thread.
                if (mAppDatabase == null) {
                    val context: Context = m_context!!.get()!!
                    mAppDatabase = Room.databaseBuilder(context, AppDatabase::class.java, "rating_attributes_by_category.db")
                        .createFromAsset("rating_attributes_by_category.db")
                        .allowMainThreadQueries()
                        .build()
                }
                return mAppDatabase
            }

        val allRatingAttributes : MutableList<String>?
            get()
            {
                // Filled once, in this order: the five-star and one-star string arrays from
                // resources, then the positive and negative attributes from the DAO, with
                // duplicates kept. The same mutable list is returned every time, so a caller's
                // edits persist.
                if (mAllRatingAttributes == null) {
                    mAllRatingAttributes = mutableListOf()
                    val context: Context = m_context!!.get()!!
                    mAllRatingAttributes!!.addAll(context.resources.getStringArray(R.array.fivestar_restaurant))
                    mAllRatingAttributes!!.addAll(context.resources.getStringArray(R.array.onestar_restaurant))
                    val dao: RatingAttributesDao = appDB!!.ratingAttributesDao()!!
                    mAllRatingAttributes!!.addAll(dao.getPositiveRatingAttributes())
                    mAllRatingAttributes!!.addAll(dao.getNegativeRatingAttributes())
                }
                return mAllRatingAttributes
            }

        private var m_context: WeakReference<Context?>? = null

        // Maps each live session instance to the class it was created for; getSession keeps at
        // most one entry per class.
        private var m_sessions: HashMap<Any, Class<*>>? = null
        private var mAppDatabase: AppDatabase? = null
        private var mAllRatingAttributes: MutableList<String>? = null

    }
}
