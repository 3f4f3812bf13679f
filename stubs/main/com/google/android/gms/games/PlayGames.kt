// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served
// here): no Play Games app or account; the clients keep what they were given.
package com.google.android.gms.games

import android.app.Activity
import android.content.Context

object PlayGamesSdk {
  fun initialize(context: Context) {}
}

object PlayGames {
  private val basarimlar = AchievementsClient()
  private val skorlar = LeaderboardsClient()
  fun getAchievementsClient(activity: Activity) = basarimlar
  fun getLeaderboardsClient(activity: Activity) = skorlar
}

class AchievementsClient {
  val unlocked = mutableListOf<String>()
  fun unlock(id: String) { unlocked += id }
}

class LeaderboardsClient {
  val scores = mutableListOf<Pair<String, Long>>()
  fun submitScore(leaderboardId: String, score: Long) { scores += leaderboardId to score }
}
