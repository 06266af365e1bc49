package uk.co.norviria.common.app

import java.nio.file.Path
import java.nio.file.Paths

/** The app's settings folder, under the user's home (the `user.home` system property). */
fun appSettingsFolder(): Path = Paths.get(System.getProperty("user.home"), ".norviria")
