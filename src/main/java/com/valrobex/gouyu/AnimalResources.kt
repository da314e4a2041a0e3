/*
 * Builds the fixed clip lists for the voice pages: each entry has a name, a drawable and an id,
 * and its audio address is the server base followed by the id. The duration arrays group the dog
 * and cat ids by length, and the saying arrays hold text lines for cats and dogs.
 */
package com.valrobex.gouyu

import com.renlalio.baselibrary.BaseConstant
import com.valrobex.gouyu.bean.AnimalBean

/**
 * 声音合集：每段音频按 id 从服务器下载。时长表是（音频 id，毫秒）。
 */
object AnimalResources {
    /**
     * The id serves as both the clip id and the last path segment, e.g. 101 gives baseUrl followed
     * by /audio/101.
     */
    private fun clip(name: String, img: Int, id: Int) = AnimalBean(name, "${BaseConstant.baseUrl}/audio/$id", img, id)

    val dogResources = arrayOf(
        clip("小狗撒娇", R.drawable.ic_dog_1, 101),
        clip("狗狗生气", R.drawable.ic_dog_2, 102),
        clip("狗狗开心", R.drawable.ic_dog_3, 103),
        clip("大狗吠叫", R.drawable.ic_dog_4, 104)
    )

    val catResources = arrayOf(
        clip("小猫撒娇", R.drawable.ic_cat_1, 201),
        clip("猫咪生气", R.drawable.ic_cat_2, 202),
        clip("猫咪开心", R.drawable.ic_cat_3, 203),
        clip("猫咪求偶", R.drawable.ic_cat_4, 204)
    )

    val zooResources = arrayOf(
        clip("狮子", R.drawable.ic_zoo_lion, 301),
        clip("老虎", R.drawable.ic_zoo_tiger, 302),
        clip("大象", R.drawable.ic_zoo_elephant, 303),
        clip("马", R.drawable.ic_zoo_horse, 304),
        clip("牛", R.drawable.ic_zoo_cow, 305),
        clip("羊", R.drawable.ic_zoo_sheep, 306)
    )

    /**
     * Every dog and cat clip id appears in exactly one of these arrays, and each listed duration
     * is 1000 ms; zoo clips have none.
     */
    val shortDogAudioDuration = arrayOf(101 to 1000, 102 to 1000)
    val longDogAudioDuration = arrayOf(103 to 1000, 104 to 1000)
    val shortCatAudioDuration = arrayOf(201 to 1000, 202 to 1000)
    val middleCatAudioDuration = arrayOf(203 to 1000)
    val longCatAudioDuration = arrayOf(204 to 1000)

    val catSaying = arrayOf(
        "喵～我饿了，快给我开罐头！",
        "别摸我肚子，我会咬你的。",
        "陪我玩逗猫棒好不好？",
        "我要晒太阳，别打扰我。",
        "铲屎官，猫砂该换了。",
        "你回来啦，我才没有想你。",
        "窗外那只鸟是我的！",
        "我困了，借你的腿睡一会儿。",
        "这个纸箱子归我了。",
        "再不理我，我就把杯子推下桌。"
    )

    val dogSaying = arrayOf(
        "汪！主人你终于回来了！",
        "带我出去散步吧！",
        "我饿了，想吃肉骨头。",
        "有陌生人来了，我来保护你！",
        "快扔球，我去捡回来！",
        "摸摸我的头，我最乖了。",
        "我不是故意咬坏拖鞋的。",
        "今天能一起去公园吗？",
        "我好困，想趴在你脚边睡觉。",
        "最喜欢你了，摇摇尾巴！"
    )
}
