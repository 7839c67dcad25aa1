/*
 * Holds a named list of timestamps, seeded with AKCCheckPoint.systemUptime() at creation; with an
 * even count of at least two, total1 gives last minus first and total2 last minus the one before
 * it.
 */
package app.util

import ak.im.uitls.AKCCheckPoint

data class CheckPointRecord(val name:String,val ps:MutableList<Long> = mutableListOf(AKCCheckPoint.systemUptime())){

    fun isValid():Boolean{
        return ps.size > 1 && ps.size %  2 == 0
    }

    override fun toString(): String {
        return "$name:${ps}:${total1()}|${total2()}"
    }


    fun total1():Long{
        return if(ps.size > 1 && (ps.size %  2 == 0)){
            ps.last() - ps.first()
        }else{
            0L
        }
    }


    fun total2():Long{
        val size = ps.size
        return if(size > 1 && ( size % 2 == 0)){
            ps[size-1] - ps[size-2]
        }else{
            0L
        }
    }
}
