package kz.valdevik.game.ui

import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.tr

private suspend fun buyFreezeAction(vm: GameViewModel, setShopMsg: (String) -> Unit) {
    // A null result means success. Otherwise the returned error text is shown unchanged.
    val err = vm.buyFreeze()
    setShopMsg(
        if (err == null) tr("Заморозка куплена. Если пропустишь день, она его закроет.",
            "Мұздату алынды. Бір күнді өткізіп алсаң, ол сол күнді жабады.")
        else err)
}
