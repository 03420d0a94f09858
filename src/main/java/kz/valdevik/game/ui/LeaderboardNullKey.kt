package kz.valdevik.game.ui

// Default content type for leaderboard items: none.
val LeaderboardNullKey: (Any) -> Any? = { null }
