/*
 * Acts as a one-argument function whose behaviour is fixed by kind, with arg captured at
 * construction and item supplied on each call. Most kinds cast both and forward them to a static
 * helper whose result is returned; kind 17 answers a ReplyHandler from an age-check result, 18
 * appends to a string list, 20 renders a type projection as text and 21 wraps a ResultBox value
 * for another function. Any unlisted kind returns "(this Collection)" when item is arg itself and
 * item.toString() otherwise, which gives "null" for a null item. A type mismatch for a kind shows
 * up as a ClassCastException inside invoke.
 */
package app.runnables

import agecheck.AgeCheckResult
import bridge.ReplyHandler
import outcome.ResultBox
import player.NoBranchException
import reflection.TypeProjection
import wrappers.ResultEnvelope

import com.inmobi.media.Be
import com.inmobi.media.Ca_2
import com.inmobi.media.Fc_2
import com.inmobi.media.J2
import com.inmobi.media.Kh
import com.inmobi.media.Lf
import com.inmobi.media.Sa_2
import com.inmobi.media.U5_2
import com.inmobi.media.Ve
import com.inmobi.media.Y5_2
import com.inmobi.media.Z5_2
import com.inmobi.media.a2_2
import com.inmobi.media.e6_2
import com.inmobi.media.ke
import com.inmobi.media.nf
import com.inmobi.media.pb_2
import com.inmobi.media.pi
import com.inmobi.media.q4_2
import com.inmobi.media.qa_2
import com.inmobi.media.qb_2
import com.inmobi.media.v5_2
import com.inmobi.media.v7
import com.inmobi.media.wk
import com.ironsource.z8_2

import org.json.JSONObject

import studio.powerplay.summersportsmania.MainActivity

class MappingFunction(val arg: Any?, val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? =
        when (kind) {
            0 -> Ca_2.a(arg as Ca_2, item as Ve)
            1 -> Fc_2.a(arg as IntArray, item as J2)
            2 -> Kh.a(arg as Set<*>, item as q4_2)
            3 -> Sa_2.a(arg as Sa_2, item as J2)
            4 -> U5_2.a(arg as U5_2, item as JSONObject)
            5 -> Y5_2.a(arg as Y5_2, item as String)
            6 -> com.inmobi.media.Z_2.a(arg as com.inmobi.media.Z_2, item as com.inmobi.media.W_2)
            7 -> Z5_2.a(arg as Z5_2, item as JSONObject)
            8 -> a2_2.a(arg as a2_2, item as e6_2)
            9 -> ke.a(arg as Be, item as Short)
            10 -> nf.a(arg as nf, item as Throwable)
            11 -> pb_2.a(arg as qb_2, item as com.inmobi.media.W_2)
            12 -> pi.a(arg as pi, item as Boolean)
            13 -> qa_2.a(arg as qa_2, item as e6_2)
            14 -> v5_2.a(arg as v5_2, item as Throwable)
            15 -> v7.a(arg as Lf, item as pi)
            16 -> wk.a(arg as wk, item as J2)
            17 -> {
                val target = arg as ReplyHandler

                val result = item as AgeCheckResult

                val activity = MainActivity.stateCode

                // A failure while building the status entry or inside success lands in the outer
                // catch and becomes a PARSING_ERROR carrying the exception message.
                try {
                    val map = mutableMapOf<String, Any?>(
                        Pair(
                            "status",
                            when (result.status) {
                                // Codes are not in name order: 5 is DECLARED, and anything outside
                                // 0 to 5, such as 6, becomes UNSPECIFIED.
                                0 -> "VERIFIED"
                                5 -> "DECLARED"
                                1 -> "SUPERVISED"
                                2 -> "SUPERVISED_APPROVAL_PENDING"
                                3 -> "SUPERVISED_APPROVAL_DENIED"
                                4 -> "UNKNOWN"
                                else -> "UNSPECIFIED"
                            }
                        )
                    )

                    // Each field has its own try, so an exception while reading ageLower still
                    // lets ageUpper and installId through; a null value is stored as a null entry.
                    try {
                        map.put(
                            "ageLower",
                            result.ageLower,
                        )
                    } catch (n: Exception) {
                    }

                    try {
                        map.put(
                            "ageUpper",
                            result.ageUpper,
                        )
                    } catch (n: Exception) {
                    }

                    try {
                        map.put(
                            "installId",
                            result.installId,
                        )
                    } catch (n: Exception) {
                    }

                    target.success(
                        map,
                    )
                } catch (n: Exception) {
                    target.error(
                        "PARSING_ERROR",
                        n.message,
                        null,
                    )
                }

                Unit
            }
            // The list is changed in place, so every call on the same instance grows the same
            // list.
            18 -> {
                (arg as ArrayList<String>).add(
                    item as String,
                )

                Unit
            }
            19 -> com.ironsource.sdk.controller.v_2.e(
                arg as com.ironsource.sdk.controller.v_2,
                item as z8_2,
            )
            20 -> {
                val entry = item as TypeProjection

                val variance = entry.variance

                // A null variance renders as "*" without reading the type.
                if (variance == null) "*" else {
                    val clazz = entry.type

                    // If the type is null, the fallback toString yields "null".
                    var nestedTypeName = clazz?.a(true) ?: clazz.toString()

                    // Same order as the compiled enum switch mapping
                    when (kotlin.jvm.internal.F_2.`$EnumSwitchMapping$0`[variance.ordinal]) {
                        // 1 keeps the name, 2 prefixes "in " and 3 prefixes "out ", so 3 turns
                        // String into "out String"; any other value throws NoBranchException.
                        1 -> {
                        }
                        2 -> nestedTypeName = "in $nestedTypeName"
                        3 -> nestedTypeName = "out $nestedTypeName"
                        else -> throw NoBranchException()
                    }

                    nestedTypeName
                }
            }
            21 -> {
                val result = item as ResultBox

                // The captured function's own return value is discarded and Unit is returned.
                val envelope = ResultEnvelope(result.value)

                (arg as Function1<Any?, Any?>).invoke(envelope)

                Unit
            }
            else -> if (item === arg) "(this Collection)" else item.toString()
        }
}
