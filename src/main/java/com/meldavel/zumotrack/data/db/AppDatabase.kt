package com.meldavel.zumotrack.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.meldavel.zumotrack.data.dao.TrackPointDao
import com.meldavel.zumotrack.data.dao.TripDao
import com.meldavel.zumotrack.data.entity.TrackPoint
import com.meldavel.zumotrack.data.entity.Trip

@Database(entities = [Trip::class, TrackPoint::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun tripDao(): TripDao
    abstract fun trackPointDao(): TrackPointDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "zumotrack.db")
                    .build().also { instance = it }
            }
    }
}
