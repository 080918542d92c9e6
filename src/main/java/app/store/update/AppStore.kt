package app.store.update

/**
 * FinApplet 宿主 store 接口。
 */
interface AppStore {
}
