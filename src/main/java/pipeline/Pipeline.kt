/*
 * Plain holders: a request flagged as retained and a stage with an integer tag.
 */
package pipeline

class PipelineRequest(@JvmField val retained: Boolean)

class PipelineStage(@JvmField val tag: Int)
