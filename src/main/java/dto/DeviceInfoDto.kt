/*
 * Gson-serialized description of the device, with each of the four fields written under its own
 * name. Equality, hash and string form are hand-written over all four fields, so two instances
 * with equal values compare equal.
 */
package dto

import com.google.gson.annotations.SerializedName

internal class DeviceInfoDto(
    @SerializedName("model")
    private var model: String,
    @SerializedName("cpu")
    private var cpu: String,
    @SerializedName("dpi")
    private var dpi: Int,
    @SerializedName("manufacturer")
    private var manufacturer: String
) {

    override fun toString(): String {
        return "DeviceInfo(model=$model, cpu=$cpu, dpi=$dpi, manufacturer=$manufacturer)"
    }

    /**
     * Uses the 31-multiplier hash over the same fields that equals compares, so equal instances
     * always hash alike.
     */
    override fun hashCode(): Int {
        var result = model.hashCode()
        result = 31 * result + cpu.hashCode()
        result = 31 * result + dpi
        result = 31 * result + manufacturer.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other is DeviceInfoDto
                && model == other.model
                && cpu == other.cpu
                && dpi == other.dpi
                && manufacturer == other.manufacturer -> true
            else -> false
        }
    }
}
