package app.convert

/** How staging a model import ended: Ready or Refused. */
abstract class ImportState
