/*
 * STAND-IN for tensorflow-lite's Interpreter, Interpreter.Options, Tensor and DataType: the native
 * TFLite library cannot load on this JVM. It reads a .tflite model (the flatbuffer's first
 * subgraph: its tensors, inputs, outputs and operators) and runs models without operators only:
 * a model with operators is refused, and every output comes back zero-filled, as the tensors of an
 * op-less model are. The placeholder camera-shield models are such models, so the detectors find
 * nothing.
 */
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.ByteOrder

enum class DataType(internal val bytes: Int) { FLOAT32(4), UINT8(1) }

class Tensor internal constructor(private val type: DataType, private val shape: IntArray) {
    fun dataType(): DataType = type

    fun shape(): IntArray = shape.copyOf()

    internal fun byteSize(): Int = shape.fold(type.bytes) { size, dimension -> size * dimension }
}

class Interpreter(model: ByteBuffer, options: Options) : AutoCloseable {
    class Options {
        internal var numThreads = -1
            private set

        fun setNumThreads(numThreads: Int): Options = apply {
            require(numThreads >= -1) { "numThreads must be -1 or positive" }
            this.numThreads = numThreads
        }
    }

    private val inputs: List<Tensor>
    private val outputs: List<Tensor>
    private var closed = false

    init {
        // Any ByteBuffer is accepted here, whereas the TFLite library requires a direct or
        // memory-mapped buffer.
        val flat = FlatModel(model.duplicate().order(ByteOrder.LITTLE_ENDIAN))
        val subgraph = flat.tables(flat.root, MODEL_SUBGRAPHS).firstOrNull()
            ?: throw IllegalArgumentException("The model has no subgraph")
        require(flat.tables(subgraph, SUBGRAPH_OPERATORS).isEmpty()) {
            "This TFLite stand-in runs no operators"
        }
        val tensors = flat.tables(subgraph, SUBGRAPH_TENSORS).map { tensor ->
            val type = when (val code = flat.byte(tensor, TENSOR_TYPE)) {
                0 -> DataType.FLOAT32
                // Only FLOAT32 and UINT8 tensors load in this stub; the TFLite library also
                // handles other types, such as INT32 and INT64, which are refused here.
                3 -> DataType.UINT8
                else -> throw IllegalArgumentException("Tensor type $code is not supported by this stand-in")
            }
            Tensor(type, flat.ints(tensor, TENSOR_SHAPE))
        }
        inputs = flat.ints(subgraph, SUBGRAPH_INPUTS).map(tensors::get)
        outputs = flat.ints(subgraph, SUBGRAPH_OUTPUTS).map(tensors::get)
    }

    fun getInputTensorCount(): Int = inputs.size

    fun getOutputTensorCount(): Int = outputs.size

    fun getInputTensor(index: Int): Tensor = open().inputs[index]

    fun getOutputTensor(index: Int): Tensor = open().outputs[index]

    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        open()
        require(inputs.size == this.inputs.size) { "Expected ${this.inputs.size} inputs, got ${inputs.size}" }
        inputs.forEachIndexed { index, input ->
            val expected = this.inputs[index].byteSize()
            // Each input must be a ByteBuffer with exactly the tensor's byte count remaining,
            // whereas the TFLite interpreter also accepts multi-dimensional Java arrays as inputs.
            require(input is ByteBuffer && input.remaining() == expected) {
                "Input $index must be a ByteBuffer of $expected bytes"
            }
        }
        outputs.forEach { (index, output) ->
            val tensor = this.outputs.getOrNull(index) ?: throw IllegalArgumentException("No output $index")
            // Outputs must be Java arrays matching the tensor shape. A ByteBuffer output, which
            // the TFLite interpreter accepts, fails here because reflection cannot take its
            // length.
            zeroFill(output, tensor.shape(), 0, tensor.dataType())
        }
    }

    override fun close() {
        closed = true
    }

    private fun open(): Interpreter = apply { check(!closed) { "Interpreter has already been closed" } }

    /** Checks the array against the tensor's shape, level by level, and zeroes its innermost arrays. */
    private fun zeroFill(target: Any, shape: IntArray, level: Int, type: DataType) {
        val length = java.lang.reflect.Array.getLength(target)
        require(level < shape.size && length == shape[level]) { "Output array does not match the tensor shape" }
        when {
            level < shape.size - 1 -> repeat(length) { zeroFill(java.lang.reflect.Array.get(target, it)!!, shape, level + 1, type) }
            type == DataType.FLOAT32 && target is FloatArray -> target.fill(0f)
            type == DataType.UINT8 && target is ByteArray -> target.fill(0)
            else -> throw IllegalArgumentException("Output array type does not match ${type.name}")
        }
    }

    /** Reads flatbuffer tables, vectors and scalars by field id, as schema.fbs numbers them. */
    private class FlatModel(private val buffer: ByteBuffer) {
        init {
            require(buffer.limit() >= 8 && ByteArray(4) { buffer.get(4 + it) }.decodeToString() == "TFL3") {
                "The model is not a valid TFLite flatbuffer"
            }
        }

        val root: Int = buffer.getInt(0)

        private fun field(table: Int, id: Int): Int {
            val vtable = table - buffer.getInt(table)
            val slot = 4 + 2 * id
            if (slot >= (buffer.getShort(vtable).toInt() and 0xffff)) return 0
            val offset = buffer.getShort(vtable + slot).toInt() and 0xffff
            return if (offset == 0) 0 else table + offset
        }

        private fun vector(table: Int, id: Int): Int = field(table, id).let { if (it == 0) 0 else it + buffer.getInt(it) }

        fun tables(table: Int, id: Int): List<Int> {
            val vector = vector(table, id)
            if (vector == 0) return emptyList()
            return List(buffer.getInt(vector)) { val slot = vector + 4 + 4 * it; slot + buffer.getInt(slot) }
        }

        fun ints(table: Int, id: Int): IntArray {
            val vector = vector(table, id)
            if (vector == 0) return IntArray(0)
            return IntArray(buffer.getInt(vector)) { buffer.getInt(vector + 4 + 4 * it) }
        }

        fun byte(table: Int, id: Int): Int = field(table, id).let { if (it == 0) 0 else buffer.get(it).toInt() }
    }

    private companion object {
        const val MODEL_SUBGRAPHS = 2
        const val SUBGRAPH_TENSORS = 0
        const val SUBGRAPH_INPUTS = 1
        const val SUBGRAPH_OUTPUTS = 2
        const val SUBGRAPH_OPERATORS = 3
        const val TENSOR_SHAPE = 0
        const val TENSOR_TYPE = 1
    }
}
