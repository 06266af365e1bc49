package unnamed

/** The log's severity, source and sink are Kermit's own types. */
typealias LogLevel = co.touchlab.kermit.Severity
typealias LogSource = co.touchlab.kermit.Logger
typealias Logger = co.touchlab.kermit.BaseLogger
