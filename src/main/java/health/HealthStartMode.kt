package health

/** How a health run starts its task on the UI thread. */
enum class HealthStartMode { RUN_ON_EXISTING_CONTEXT, START_REACT_THEN_RUN, FINISH_WITHOUT_RUNNING }
