package dz.badis.tech.ostadi

/**
 * Top-level mutable state, one value shared across the whole process.
 */
var level = 1
val viewWithoutOldKeyboard= arrayListOf(R.id.logoImg,R.id.loginImg,R.id.searchTeacherTxt,R.id.exitBtn)
