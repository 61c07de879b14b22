/*
 * Checks a student's typed answer against a question string on a background thread and turns the
 * result into a localized feedback message. The caller sets asyncResponse, calls init with the
 * job, question and level, and optionally sets solution before executing. doInBackground builds an
 * Answers object from the first parameter and picks a checker by job, and sometimes by mLevel. It
 * stores the returned code map in res, then maps those codes to a string resource. onPostExecute
 * passes that message, the answer rendered as TeX or HTML, and res to asyncResponse, so the fields
 * answers1, res and any carry state from the background step to the callback.
 */
package dz.badis.tech.ostadi.android_classes

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask

import dz.badis.tech.ostadi.R
import dz.badis.tech.ostadi.classes.Answers
import dz.badis.tech.ostadi.classes.CalcV2
import dz.badis.tech.ostadi.classes.Equation
import dz.badis.tech.ostadi.classes.Fraction
import dz.badis.tech.ostadi.classes.Functions
import dz.badis.tech.ostadi.classes.PGCD
import dz.badis.tech.ostadi.classes.Power
import dz.badis.tech.ostadi.classes.Proportional
import dz.badis.tech.ostadi.classes.Questions
import dz.badis.tech.ostadi.classes.Rational
import dz.badis.tech.ostadi.classes.Root
import dz.badis.tech.ostadi.classes.System2u
import dz.badis.tech.ostadi.classes.Unknowns
import dz.badis.tech.ostadi.classes.toDouble
import dz.badis.tech.ostadi.classes.toRoot
import dz.badis.tech.ostadi.classes.toRoots
import dz.badis.tech.ostadi.interfaces.AsyncResponse

 /**
  * The context is used only to read string resources for the feedback message.
  */
 class CheckAnswerAsyncTask(@SuppressLint("StaticFieldLeak") val context: Context) : AsyncTask<String, Int,
        String>() {
     /**
      * Must be set before the task finishes, because onPostExecute dereferences it with a non-null
      * assertion and would throw otherwise.
      */
     var asyncResponse: AsyncResponse? = null

     /**
      * Selects the checking branch: 0, 1, 4 to 14 have their own handling, and any other value
      * falls through to the Unknowns check.
      */
     private var job:Int=0
     /**
      * Replaced by the parsed answer in doInBackground (or by the Questions answers for job 13
      * level 25) and rendered in onPostExecute.
      */
     private var answers1 =Answers()
      /**
       * Holds the question object or computed result that the answer was compared with, and stays
       * readable after the task runs.
       */
      var any:Any=Any()
     private var mLevel=1
     /**
      * Maps result codes to values; key -1 marks an unchecked answer, and keys such as 0, 8 and 32
      * drive the message selection below.
      */
     private var res=HashMap<Int,Int>()
     private var q=""
     /**
      * Passed to every System2u check for job 8, so set it before executing when that job is used.
      */
     var solution:Pair<Int,Int> = Pair(0,0)
     /**
      * Must run before execute, since doInBackground reads job, q and mLevel; mLevel defaults to
      * 1.
      */
     fun init(job:Int,q:String,mLevel:Int=1){
         this.job=job
         this.mLevel=mLevel
         this.q=q
     }
     override fun doInBackground(vararg params: String?): String {
         // Placeholder that is replaced only for job 13 at level 25, yet it is read after the try
         // block for that case.
         var questions=Questions("",6, arrayListOf(1))
          try {
              // The second flag is true for jobs 1, 4, 5, 6, 8 and for job 13 at level 25; a null
              // params[0] throws here and the outer catch turns it into code -1.
              answers1 =Answers(params[0]!!, (job==4)||(job==5)||(job==1)||(job==8)||(job==6)||((job==13)&&(mLevel==25)))
              // An answer with no line cannot be checked.
              if (answers1.isEmpty()) throw IllegalArgumentException("no line")
              try {
                    if (arrayListOf(4,5).contains(job))
                   {
                       any=Equation(q)
                       res=answers1.check(any as Equation)
                   }
                    else if (job==8)
                   {
                       any= System2u(q)
                       // Level 1 uses checkIsSame, level 2 uses checkY, and every higher level
                       // checks the full system.
                       when (mLevel) {
                           1 -> {
                               res = (any as System2u).checkIsSame(answers1,true,solution)
                           }
                           2 -> {
                               res = (any as System2u).checkY(answers1,true,solution)
                           }
                           else -> {
                               res=(any as System2u).checkSystem(answers1,true,solution)
                           }
                       }
                   }
                   else if (job==1)
                   {
                       any=Functions(q)
                       res=answers1.check(any as Functions)
                   }
                   else if (job==14){
                       val prop=Proportional(q)
                       // At level 4 the answer is compared with the ratio y0/x0 as a fraction
                       // whose parts are truncated to Int, so y0 = 6.0 and x0 = 4.0 give "6/4".
                       if (mLevel!=4)
                       {
                           any=prop
                           res=answers1.check(any as Proportional)
                       }else{
                           val s1=prop.y0.toInt().toString()+"/"+prop.x0.toInt().toString()
                           any= Fraction(s1)
                           res=answers1.check(any as Fraction,false)
                       }
                   }
                    else if (job==6){
                       // Example: "PGCD(12, 18)" loses its spaces and wrapper, giving ["12","18"];
                       // a missing second number or non-numeric text throws, and the inner catch
                       // records -1.
                       val ab=Fraction.deleteSpaces(q).removePrefix("PGCD(").removeSuffix(")").split(',')
                       // Level 4 treats the pair as a Fraction; otherwise PGCD runs in MINUS mode
                       // at level 2 and in DIV mode at other levels.
                       any=if (mLevel==4) Fraction(ab[0].toLong(),ab[1].toLong()) else PGCD(ab[0].toInt(),ab[1].toInt(),if (mLevel==2) PGCD.MINUS else PGCD.DIV)
                       res=if (mLevel==4) answers1.check(any as Fraction) else answers1.check(any as PGCD)
                   }
                    else if (job==7){
                       // Evaluates the first comma-separated part after its '='; substringAfter
                       // keeps the whole part when there is no '=', so "x=1/2+1/3,k" evaluates
                       // "1/2+1/3".
                       any=CalcV2(q.split(',')[0].substringAfter('='),Fraction()).result
                       // Level 2, or a question containing '=', compares as a Rational built from
                       // the double value; otherwise the result must be a Fraction or the cast
                       // throws.
                       res = if (mLevel == 2 || q.contains('='))
                       {
                           answers1.check(Rational(toDouble(any)))
                       }else{
                           answers1.check(Fraction((any as Fraction).nom,(any as Fraction).den),false)
                       }
                   }
                    else if (arrayListOf(10,11,12).contains(job))
                   {
                       var div=""
                       // Example: "a=7,q=12/4" yields div = "12/4"; if no part has the key exactly
                       // "q", div remains empty.
                       if (q.contains('q'))
                       {
                           for (s in q.split(',')) {
                               val p=s.split('=')
                               if (p[0]=="q")
                               {
                                   div=p[1]
                               }
                           }
                       }
                       else{
                           div=q
                       }
                       // The Rational seed gets 1 as its second argument for job 11 and 0 for jobs
                       // 10 and 12.
                       any=CalcV2(div, Rational(1.0,if(job==11)
                           1 else 0)).result
                       res=answers1.check(any as Rational)
                   }
                    else if (job==13){
                        if (mLevel==25)
                        {
                            // Takes the text after the first '=' of the first comma part, so a
                            // first part without '=' throws and gives code -1.
                            val mAnswers = q.split(',')[0].split('=')[1]
                            questions=Questions(mAnswers,6, arrayListOf(9))
                            // At this level the answer's step strings are checked through
                            // Questions, not the Answers object.
                            res = questions.check(answers1.stepsString)
                        }
                        else if (q.contains(','))
                        {
                            // Keys "q", "f" and "t" fill the quotient expression, r and d
                            // respectively; unknown keys are ignored.
                            var quo="";var d=0;var r=0
                            for (s in q.split(','))
                            {
                                val et = s.split('=')
                                when (et[0]) {
                                    "q" -> {
                                        quo = et[1]
                                    }
                                    "f" -> {
                                        r = et[1].toInt()
                                    }
                                    "t" -> {
                                        d = et[1].toInt()
                                    }
                                }
                                // recomputed with the values parsed so far
                                any=CalcV2(quo, Rational(1.0,d,r)).result
                            }
                            res = answers1.check(any as Rational)
                        }
                    else{

                        if (q.contains('='))
                        {
                            // Only the segment between the first and second '=' is used.
                            val mAnswers = q.split('=')[1]
                            // job is 13 inside this branch, so the seed's second argument is 0.
                            any=CalcV2(mAnswers, Rational(1.0,if(job==11)
                                1 else 0)).result
                            res=answers1.check(any as Rational)
                        }
                        else{
                            any=CalcV2(q, Rational(1.0,if(job==11)
                                1 else 0)).result
                            res=answers1.check(any as Rational)
                        }
                    }
                   }
                    else if (job==9)
                   {
                       any=CalcV2(q,Power()).result
                       // Level 5 passes true as the extra flag of the Power check.
                       res=answers1.check(any as Power,(mLevel==5))
                   }
                   else if (job==0)
                   {
                        // A single evaluated root is unwrapped so it is compared as one Root
                        // rather than as a list.
                        var rr=toRoots(CalcV2(q,Root()).result)
                        var value: Any = rr
                        try {
                            if (rr.size==1)
                            {value=rr[0]}
                        }catch (e:Exception){
                            if (Regex("√").containsMatchIn(q)){
                                if (rr.size==1){value=rr[0]}
                            }else{
                                value=Root(q)
                            }

                        }
                       any=value
                       // More than one root is checked as a list; otherwise the value is converted
                       // with toRoot.
                       res=if (toRoots(any).size>1){answers1.check(toRoots(any))}else{answers1.check(any.toRoot())}
                   }
                   else {
                       // Every job without its own branch is parsed as Unknowns, and the job
                       // number is passed through to the check.
                       any=Unknowns(q,false)
                       res=answers1.check(any as Unknowns,job)
                   }
              }
                catch (e:Exception)  {
                    // -1 marks an answer that could not be checked
                    res[-1] = -1
                }
         }  catch (e: Exception) {
              // Covers failures in building the answer, including the empty-answer case, so that
              // they are handled like a failed check.
              res[-1] = -1
          }
         // The rendered answer for this mode comes from the Questions object; if checking failed
         // early, that is the placeholder's answers.
         if ((job==13)&&(mLevel==25))
         {
             answers1=questions.answers
         }

         // A -1 key overrides every other code, so any failure gives the "unaccepted" message.
         return if (res.containsKey(-1))
         {context.getString(R.string.unaccepted)}
         else{
                 when {
                     job == 1 -> {
                         // The order sets precedence: code 4 wins over 2, 2 over 0, 0 over 8, and
                         // code 32 only counts when none of those are present.
                         when {
                             res.containsKey(4) -> {context.getString(R.string.keep_resolve)}
                             res.containsKey(2) -> {context.getString(R.string.simplify)}
                             res.containsKey(0) -> {context.getString(R.string.simplifyRight)}
                             res.containsKey(8) -> {context.getString(R.string.wrong_in)}
                             res.containsKey(32) -> { if (res[32]==32 ) {context.getString(R.string.goodjob)}else{context.getString(R.string.notFinish)}}
                             else -> {context.getString(R.string.goodjob)}}}
                     job == 7 -> {
                         // A missing key 32 reads as null, so it falls to the last case and yields
                         // keep_simplify_fraction.
                         if (res.containsKey(8)){context.getString(R.string.wrong_in)}
                         else if (res[32]==32) {context.getString(R.string.goodjob)}
                         else if (res[32]==1) {context.getString(R.string.keep_simplify)}
                         else{context.getString(R.string.keep_simplify_fraction)}
                     }
                     job == 8 -> {
                         if (res.containsKey(8)){context.getString(R.string.wrong_in)}
                         else if (res[32]==2 && mLevel==2) {context.getString(R.string.simplifyRight)}
                         else if (res[32]==0) { when(mLevel){
                                 1-> {context.getString(R.string.systemSameFoundHelper)}
                                 2-> {context.getString(R.string.systemYNotFoundYet)}
                                 else-> {context.getString(R.string.systemNotFinish)}}
                                     }
                         else if (res[32]==76) {context.getString(R.string.systemXNotFound)}
                         else if (res[32]==77) {context.getString(R.string.systemYNotFound)}
                         else if (res[32]==16) {context.getString(R.string.simplifyRight)}
                         else if (res[32]==78) {context.getString(R.string.simplifyLeft)}
                         else {context.getString(R.string.goodjob)}
                     }
                     // Apart from code 8 and value 32, every outcome yields keep_simplify; jobs 11
                     // and 12 are handled by the final branch instead.
                     job == 9 || job == 10 -> {
                         if (res.containsKey(8)){context.getString(R.string.wrong_in)}
                         else if (res[32]==32) {context.getString(R.string.goodjob)}
                         else if (res[32]==0) {context.getString(R.string.keep_simplify)}
                         else {context.getString(R.string.keep_simplify)}
                     }
                     job == 13 && mLevel == 25 -> {
                             when {
                                 // Key 32 or key 0 means success; otherwise codes 68, 67, 66 and
                                 // 65 are tested in that order, and the stored value is appended
                                 // to the message.
                                 res.containsKey(32) -> {context.getString(R.string.goodjob)}
                                 res.containsKey(0) -> {context.getString(R.string.goodjob)}
                                 res.containsKey(68) -> {context.getString(R.string.wrong_rest_in)+" "+res[68].toString()+" "}
                                 res.containsKey(67) -> {context.getString(R.string.wrong_divided_in)+" "+res[67].toString()+" "}
                                 res.containsKey(66) -> {context.getString(R.string.wrong_divisor_in)+" "+res[66].toString()+" "}
                                 res.containsKey(65) -> {context.getString(R.string.wrong_quotient_in)+ " "+res[65].toString()}
                                 else -> {context.getString(R.string.wrong_in)+res[res.keys.first()]}}
                     }
                     job == 0 || job == 6 -> {
                         // For jobs 0 and 6 the value under key 32 picks the message: 0 asks to
                         // keep simplifying the root, and any other value counts as success.
                         if (res.containsKey(32)) {if (res[32]==32){context.getString(R.string.goodjob)} else if (res[32]==0){context.getString(R.string.keep_simplify_root)}else{context.getString(R.string.goodjob)}}
                         else if (res.containsKey(0)) {if (mLevel==1) {context.getString(R.string.goodjob)}else if (res[0]==1){context.getString(R.string.last_step_Pgcd)} else { context.getString(R.string.not_finishPgcd)+" "+res[0].toString()+" "}}
                         else{context.getString(R.string.wrong_in)+" "+res.values.first().toString()+" "} }
                     else -> {
                         when {
                             // Handles every remaining job with the precedence 8, 32, 1, 2, 4; for
                             // jobs 4 and 5, a value of 0 under key 32 asks the student to keep
                             // solving, and other non-32 values report a missing solution.
                             res.containsKey(8) -> {context.getString(R.string.wrong_in)}
                             res.containsKey(32) -> {if (job==4||job==5||job==8){if (res[32]==32){context.getString(R.string.goodjob)}else{if (res[32]==0) {context.getString(R.string.keep_resolve)} else {context.getString(R.string.one_solution_miss)}}}else{context.getString(R.string.goodjob)}}
                             res.containsKey(1) -> {if (job==2) {context.getString(R.string.keep_publish)}else{context.getString(R.string.keep_analyse)}}
                             res.containsKey(2) -> {if (job==2) {context.getString(R.string.simplify)}else if (job==5||job==4) {context.getString(R.string.simplifyLeft)}else{context.getString(R.string.simplify_under)}}
                             res.containsKey(4) -> {context.getString(R.string.keep_analyse_under)}
                             else -> {context.getString(R.string.wrong_in)+" "+res[8].toString()+" "}
                         }
                     }
                 }
             }
     }

    /**
     * Runs on the main thread after doInBackground and reads the fields that doInBackground set.
     */
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        // Jobs 7 and 8 render the answer as TeX, and all other jobs render it as HTML.
        if (arrayListOf(8,7).contains(job))
        {
            asyncResponse!!.processFinish(result!!, answers1.toTex(),res)

        }
        else
        {
            asyncResponse!!.processFinish(result!!, answers1.toHtml(),res)

        }
    }
}
